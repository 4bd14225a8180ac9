/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class ParseState
{
  char symbol;
  boolean negated;
  int start;
  int end;
  int depth;

  ParseState(e2gRuleEngine engine)
  {
  }
}
