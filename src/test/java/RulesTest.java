/*
 * Checks rule evaluation and knowledge base loading. It covers formula arithmetic, formula errors,
 * how confidence combines and is cut off by MINCF, goals that depend on each other, each premise
 * operator, and the loader's error code for each malformed statement. Tests that try many bases
 * open a page once and then load each base through restartE2g. They read the outcome from the
 * screen or from the viewer's status line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RulesTest extends EngineHost
{
   /**
    * Counts loads so that each knowledge base gets a file name of its own.
    */
   private int loads;

   /** Has the page's script restart the engine with this knowledge base. */
   private void restartWith(String... kb) throws Exception
   {
      // ++loads runs before the concatenation, so the first file is kb1.kb.
      String name = "kb" + ++loads + ".kb";
      write(name, kb);
      onEdt(() -> engine.restartE2g(name, false));
   }

   @Test
   public void formulasFollowPrecedenceParenthesesSignsAndCounts() throws Exception
   {
      start(new String[] {
         "RULE [a]", "IF [n] > 0", "THEN [d] = \"a\"",
         "RULE [b]", "IF [n] > 1", "THEN [d] = \"b\"",
         "MAXVALS [d] 3",
         "RULE [p]", "IF [n] > 0", "THEN [p] = {2+[n]*4}",
         "RULE [q]", "IF [n] > 0", "THEN [q] = {(2+[n])*4}",
         "RULE [e]", "IF [n] > 0", "THEN [e] = {2^[n]-8-1}",
         "RULE [m]", "IF [n] > 0", "THEN [m] = {-[n]+10}",
         "RULE [c]", "IF [d] ?", "THEN [c] = {#[d]*10}",
         "RULE [s]", "IF [n] > 0", "THEN [s] = {1-2*[n]+4}",
         "RULE [t]", "IF [n] > 0", "THEN [t] = {2*(1-2*[n])+4}",
         "PROMPT [n] NUMERIC", "\"N?\"",
         "GOAL [t]", "GOAL [s]", "GOAL [c]", "GOAL [m]", "GOAL [e]", "GOAL [q]", "GOAL [p]" });
      // With n = 3, p is 2 + 3 × 4 = 14 and q is (2 + 3) × 4 = 20. e is 2^3 − 8 − 1 = −1, m is −3
      // + 10 = 7, s is 1 − 6 + 4 = −1, and t is 2 × (1 − 6) + 4 = −6.
      type("3");
      assertEquals("14.0", engine.getAttrValue("p", 1));
      assertEquals("20.0", engine.getAttrValue("q", 1));
      assertEquals("-1.0", engine.getAttrValue("e", 1));
      assertEquals("7.0", engine.getAttrValue("m", 1));
      // Rules a and b both fire for n = 3, and MAXVALS 3 lets d hold both values, so #[d] counts 2
      // and c is 2 × 10 = 20.
      assertEquals("20.0", engine.getAttrValue("c", 1));
      assertEquals("-1.0", engine.getAttrValue("s", 1));
      assertEquals("-6.0", engine.getAttrValue("t", 1));
   }

   @Test
   public void aFormulaErrorEndsTheConsultation() throws Exception
   {
      // A page with Start never pressed is enough, because each case is then loaded by a restart.
      open();
      // Each pair gives a formula and the code the status line should show. The formulas are
      // division by zero with and without parentheses, an attribute with no value, and an unclosed
      // parenthesis.
      String[][] cases = { { "{[n]/0}", "980" }, { "{([n]/0)}", "980" }, { "{[nothing]*2}", "940" }, { "{([n]+1}", "970" } };

      for (String[] formula : cases)
      {
         restartWith("RULE [r]", "IF [n] > 0", "THEN [x] = " + formula[0], "PROMPT [n] NUMERIC", "\"N?\"", "GOAL [x]");
         type("3");
         // The status line puts no space between ERROR and the code, unlike the on-screen message.
         assertEquals("ERROR" + formula[1] + " Must Quit!", viewer.status.getText());
      }

      // Also in a rule chained forward from a default.
      restartWith("RULE [r]", "IF [n] > 0", "THEN [x] = {[n]/0}", "DEFAULT [n] = 3", "GOAL [x]");
      // The default sets n without any prompt, so the error is already showing when the restart
      // returns.
      assertEquals("ERROR980 Must Quit!", viewer.status.getText());
   }

   @Test
   public void confidenceFactorsMultiplyTakeTheTruePremiseScaleAndMustReachMinCF() throws Exception
   {
      // With MINCF 50, a value reached below 50% keeps its confidence but no value, and it is
      // reported as undetermined.
      start(new String[] {
         "MINCF 50",
         "RULE [x]", "IF [n] > 0", "THEN [x] = True @ 90",
         "RULE [y]", "IF [n] > 0", "THEN [y] = True @ 80",
         "RULE [and]", "IF [x] = True AND", "[y] = True", "THEN [and] = True",
         "RULE [or]", "IF [x] = False OR", "[y] = True", "THEN [or] = True",
         "RULE [scaled]", "IF [x] = True", "THEN [scaled] = True @ 70",
         "RULE [low]", "IF [and] = True", "THEN [low] = True @ 60",
         "DEFAULT [n] = 3",
         "DEFAULT [doubt] = True @ 30",
         "GOAL [doubt]", "GOAL [low]", "GOAL [scaled]", "GOAL [or]", "GOAL [and]" });
      // and needs both premises: 90 × 80 / 100 = 72.
      assertEquals(72, engine.getAttrCF("and", 1), 0.01);
      // [x] = False fails, so or rests on the true premise alone, at 80.
      assertEquals(80, engine.getAttrCF("or", 1), 0.01);
      // The rule's own 70 scales its premise: 90 × 70 / 100 = 63.
      assertEquals(63, engine.getAttrCF("scaled", 1), 0.01);
      // low builds on and: 72 × 60 / 100 = 43.2, which is under MINCF 50.
      assertEquals(43.2, engine.getAttrCF("low", 1), 0.01);
      assertEquals("", engine.getAttrValue("low", 1));
      assertTrue(screen(), screen().contains("low could not be determined"));
      // The default at 30 is also under MINCF and leaves doubt undetermined.
      assertTrue(screen(), screen().contains("doubt could not be determined"));
   }

   @Test
   public void aGoalThatAnotherGoalNeedsIsMovedUpAndBothAreFound() throws Exception
   {
      // The second goal, g, needs m through its rule. The test expects one answer to m's prompt to
      // settle both goals.
      start(new String[] {
         "RULE [g]", "IF [m] = \"a\"", "THEN [g] = True",
         "MAXVALS [m] 2",
         "PROMPT [m] MULTCHOICE", "\"M?\"", "\"a\"", "\"b\"",
         "GOAL [m]", "GOAL [g]" });
      answer("a");
      assertEquals("true", engine.getAttrValue("g", 1));
   }

   @Test
   public void premiseOperatorsCompareNumbersStringsAndAlternatives() throws Exception
   {
      // All of these hold with n = 3, s = beta and b = True. String equality ignores case. : is
      // true when the value is among the listed strings and !: when it is not. ? is true when the
      // attribute has a value, and < compares strings in order, beta before gamma.
      String[] holds = { "[n] = 3", "[n] != 4", "[n] < 4", "[n] > 2", "[n] <= 3", "[n] >= 3", "[s] = \"BETA\"",
                         "[s] != \"alpha\"", "[s] : \"alpha\" \"beta\"", "[s] !: \"alpha\" \"gamma\"", "[s] ?",
                         "[s] < \"gamma\"", "[b] = True", "[b] != False" };
      // Each of these is false for the same defaults, so its rule never fires.
      String[] fails = { "[n] < 3", "[n] >= 4", "[s] : \"alpha\" \"gamma\"", "[s] !: \"beta\"", "[s] !: \"alpha\" \"beta\"",
                         "[b] = False" };
      List<String> kb = new ArrayList<>();
      int i = 0;

      // i carries on through both loops, so the holding premises come first and the failing ones
      // follow in the t numbering.
      for (String premise : holds)
         kb.addAll(List.of("RULE [r" + i + "]", "IF " + premise, "THEN [t" + i++ + "] = True"));

      for (String premise : fails)
         kb.addAll(List.of("RULE [r" + i + "]", "IF " + premise, "THEN [t" + i++ + "] = True"));

      kb.addAll(List.of("DEFAULT [n] = 3", "DEFAULT [s] = \"beta\"", "DEFAULT [b] = True"));

      for (int j = 0; j < i; j++)
         kb.add("GOAL [t" + j + "]");

      start(kb.toArray(new String[0]));

      // The premise serves as the assertion message so that a failure names it. A holding premise
      // sets its t to true, and a failing one leaves the empty value.
      for (int j = 0; j < i; j++)
         assertEquals(j < holds.length ? holds[j] : fails[j - holds.length],
                      j < holds.length ? "true" : "", engine.getAttrValue("t" + j, 1));
   }

   @Test
   public void theLoaderReportsEachStatementsMissingOrWrongToken() throws Exception
   {
      // A well-formed rule; cases append a faulty statement to it or replace one of its parts.
      String rule = "RULE [r]\nIF [a] = \"x\"\nTHEN [b] = \"y\"\n";
      // Each case holds knowledge base text, with lines split at \n, and the error code its load
      // must report. rule alone, with no GOAL line, has a code of its own.
      String[][] cases = {
         { "RULE [r]", "410" },
         { "RULE [r]\nWHEN [a] = \"x\"", "420" },
         { "RULE [r]\nIF [a] = \"x\" BUT", "470" },
         { "RULE [r]\nIF [a] = \"x\"\nSO [b] = \"y\"", "450" },
         { rule.replace("\"y\"", "\"y\" OR"), "490" },
         { rule.replace("\"y\"", "\"y\" @ 150"), "615" },
         { rule.replace("\"y\"", "\"y\" @ much"), "610" },
         { "RULE [r]\nIF a = \"x\"", "400" },
         { "RULE [r]\nIF [a] ~ \"x\"", "460" },
         { "RULE [r]\nIF [a] => 3", "460" },
         { "RULE [r]\nIF [a] =", "440" },
         { "RULE [r]\nIF [a] = \"x\" AND\n[a] = 3", "600" },
         { "RULE [r]\nIF [a] > many", "610" },
         { rule.replace("= \"y\"", "\"y\""), "480" },
         { rule + "PROMPT", "430" },
         { rule + "PROMPT [c] YESNO", "540" },
         { rule + "PROMPT [a]", "520" },
         { rule + "PROMPT [a] SLIDER", "700" },
         { rule + "PROMPT [a] CHOICE LOUD", "500" },
         { rule + "MAXVALS [b]", "510" },
         { rule + "MAXVALS [b] 41", "620" },
         { rule, "220" },
         { rule + "DEFAULT [b] = \"z\" @ sure", "610" },
         { rule + "PARAM \"SIZE\" = \"3\"", "405" },
         { rule + "HYPERLINK [b] \"y\" \"y.html\"", "480" },
         { rule + "INFOLINK [a]", "440" },
         { rule + "FORMAT [b] = %d", "400" },
         { rule + "MINCF high", "610" },
         { rule + "TRANSLATE B_SUBMIT \"Send\"", "480" } };
      open();

      for (String[] fault : cases)
      {
         // Each faulty base is loaded through a restart, so a single page serves every case.
         restartWith(fault[0].split("\n"));
         assertTrue(fault[0] + " gives " + fault[1] + ", not " + screen(), screen().contains("ERROR " + fault[1] + ": Must Quit!"));
      }
   }
}
