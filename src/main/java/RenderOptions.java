/**
 * Plain field holder; the engine argument is accepted but never stored.
 */
final class RenderOptions
{
  String name;
  char delimiter;
  String title;
  boolean visible;
  double opacity;
  float startX;
  float startY;
  String caption;
  boolean active;
  double threshold;
  int retries;
  int limit;
  boolean debug;
  boolean strict;
  boolean verbose;
  boolean cached;
  int offsetX;
  int offsetY;
  int selected;
  int index;
  String savedTitle;
  boolean savedVisible;
  double savedOpacity;
  boolean defaulted;

  RenderOptions(e2gRuleEngine engine)
  {
  }
}
