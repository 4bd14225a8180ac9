/**
 * Plain field holder with no behavior; the constructor ignores its engine argument.
 */
final class Attribute
{
  int attrIndex;
  String key;
  boolean truthValue;
  double numberValue;
  float factor;

  Attribute(e2gRuleEngine engine)
  {
  }
}
