/**
 * Plain field holder with no behavior; the engine argument to the constructor is unused.
 */
final class Token
{
  int attr;
  char operator;
  int firstAlternative;
  int alternativeCount;
  String text;
  boolean truthValue;
  double numberValue;

  Token(e2gRuleEngine engine)
  {
  }
}
