/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class Viewport
{
  int width;
  int height;
  float scale;

  Viewport(e2gRuleEngine engine)
  {
  }
}
