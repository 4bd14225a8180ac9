/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class LabelBox
{
  int left;
  int top;
  int right;
  int bottom;
  String label;
  char prefix;
  char suffix;
  float scale;

  LabelBox(e2gRuleEngine engine)
  {
  }
}
