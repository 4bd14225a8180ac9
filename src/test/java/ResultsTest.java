/*
 * Checks the results page and its explanations over a knowledge base in which a typed side of 3
 * fires some rules and not others. The results show formatted, default, hidden and undetermined
 * values. Explain shows every value, or only the one chosen from the list.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest extends EngineHost
{
   /**
    * With side 3, area is 3 × 3 = 9, formatted to two places. sign and colour get no rule that
    * fires, and colour falls back to its default. secret is found, but NOSHOW hides it, and shape
    * is set twice, at 60 and at 80.
    */
   static final String[] SQUARE = {
      "RULE [area]",
      "IF [side] > 0",
      "THEN [area] = {[side]*[side]}",
      "RULE [never]",
      "IF [side] < 0",
      "THEN [sign] = \"negative\"",
      "RULE [hidden]",
      "IF [side] > 0",
      "THEN [secret] = \"x\"",
      "RULE [red]",
      "IF [side] > 100",
      "THEN [colour] = \"red\"",
      "RULE [one]",
      "IF [side] > 0",
      "THEN [shape] = \"square\" @ 60",
      "RULE [two]",
      "IF [side] < 10",
      "THEN [shape] = \"square\" @ 80",
      "RULE [half]",
      "IF [side] > 0",
      "THEN [half] = 0.5",
      "DEFAULT [colour] = \"grey\"",
      "PROMPT [side] NUMERIC",
      "\"Side?\"",
      "FORMAT [area] = \"%.2f\"",
      "NOSHOW [secret]",
      "GOAL [half]", "GOAL [secret]", "GOAL [sign]", "GOAL [colour]", "GOAL [shape]", "GOAL [area]" };

   @Test
   public void resultsPageFormatsDefaultsHidesAndReportsTheUndetermined() throws Exception
   {
      start(SQUARE);
      type("3");
      String screen = screen();
      assertTrue(screen, screen.contains("area is: 9.00 (100.0% confidence)"));
      assertTrue(screen, screen.contains("colour is: grey (100.0% confidence)"));
      assertTrue(screen, screen.contains("sign could not be determined"));
      assertFalse(screen, screen.contains("secret"));
      // Choosing an attribute from the list narrows Explain to that attribute alone.
      choose("colour");
      click("Explain");
      assertTrue(screen(), screen().contains("grey was set by default with 100.0% confidence"));
   }

   @Test
   public void explainShowsTheFiredRuleItsInputAndCombinedConfidence() throws Exception
   {
      start(SQUARE);
      type("3");
      // Two rules give shape the same value, and their confidences combine as 60 + 80 × (100 − 60)
      // / 100 = 92.
      assertTrue(screen(), screen().contains("shape is: square ( 92.0% confidence)"));
      click("Explain");
      String all = screen();
      assertTrue(all, all.contains("Rule below fired at CF=100.0% and assigned the value 9.00 with 100.0% confidence:"
                                   + " RULE: area If side is greater than 0.0 Then area is [side]*[side]"));
      assertTrue(all, all.contains("assigned the value 0.5 with 100.0% confidence: RULE: half If side is greater than 0.0 Then half is 0.5"));
      assertTrue(all, all.contains("Determined side is 3.0 with 100.0% confidence from:"));
      assertTrue(all, all.contains("3.0 was input with 100.0% confidence"));
      assertTrue(all, all.contains("Multi-source confidence calculation for shape is square: 60.0% + 80.0% x (100% - 60.0%) = 92.0%"));
      click("Return");
      // Only shape's two rules and the side input they rest on are expected now.
      choose("shape");
      click("Explain");
      String one = screen();
      assertTrue(one, one.contains("assigned the value square with 60.0% confidence"));
      assertTrue(one, one.contains("assigned the value square with 80.0% confidence"));
      assertTrue(one, one.contains("3.0 was input with 100.0% confidence"));
      assertFalse(one, one.contains("area"));
   }
}
