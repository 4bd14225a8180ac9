/**
 * Field-only holder of two ints and a float; its constructor ignores the engine argument.
 */
final class Viewport
{
  int next;
  int rule;
  float scale;

  Viewport(e2gRuleEngine engine)
  {
  }
}
