/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class GridSize
{
  int rows;
  int cols;

  GridSize(e2gRuleEngine engine)
  {
  }
}
