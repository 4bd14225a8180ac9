/**
 * Plain field holder; the engine argument to the constructor is never used.
 */
final class GridSize
{
  int attr;
  int ruleLink;

  GridSize(e2gRuleEngine engine)
  {
  }
}
