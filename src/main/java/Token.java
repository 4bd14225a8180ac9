/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class Token
{
  int count;
  char separator;
  int width;
  int height;
  String text;
  boolean enabled;
  double ratio;

  Token(e2gRuleEngine engine)
  {
  }
}
