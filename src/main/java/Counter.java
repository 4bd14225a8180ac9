/**
 * Mutable int holder; the one-argument constructor leaves value at zero, the two-argument one sets
 * it.
 */
final class Counter
{
   int value;

   Counter(e2gRuleEngine engine)
   {
   }

   Counter(e2gRuleEngine engine, int v)
   {
      value = v;
   }
}
