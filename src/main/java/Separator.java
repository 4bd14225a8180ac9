/**
 * Holds a single char; the constructor ignores the engine passed in.
 */
final class Separator
{
  char marker;

  Separator(e2gRuleEngine engine)
  {
  }
}
