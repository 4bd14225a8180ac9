/**
 * Field-only holder for one item's text, truth and number values, confidences, flags, indexes and
 * link counts, plus saved copies of the three value forms; the constructor ignores its engine
 * argument.
 */
final class RenderOptions
{
  String name;
  char type;
  String textValue;
  boolean truthValue;
  double numberValue;
  float confidence;
  float promptedConfidence;
  String caption;
  boolean active;
  double threshold;
  int nextSlot;
  int maxValues;
  boolean debug;
  boolean failed;
  boolean asked;
  boolean hidden;
  int defaultIndex;
  int promptIndex;
  int premiseLinks;
  int conclusionLinks;
  String savedTextValue;
  boolean savedTruthValue;
  double savedNumberValue;
  boolean defaulted;

  RenderOptions(e2gRuleEngine engine)
  {
  }
}
