/**
 * Field-only holder with no behavior; its constructor ignores the engine passed in.
 */
final class LabelBox
{
  int firstPremise;
  int premiseCount;
  int firstConclusion;
  int conclusionCount;
  String label;
  char logic;
  char status;
  float scale;

  LabelBox(e2gRuleEngine engine)
  {
  }
}
