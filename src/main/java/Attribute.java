/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class Attribute
{
  int priority;
  String key;
  boolean required;
  double weight;
  float factor;

  Attribute(e2gRuleEngine engine)
  {
  }
}
