/**
 * Field-only holder with no behavior; the constructor ignores its engine argument.
 */
final class ParseState
{
  char symbol;
  boolean askConfidence;
  int start;
  int end;
  int elimAttr;

  ParseState(e2gRuleEngine engine)
  {
  }
}
