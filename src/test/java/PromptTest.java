/*
 * Checks each prompt kind a knowledge base can declare, a long choice list, and the retry of a bad
 * numeric answer. Answers go in through the host's helpers, and the values are read back from the
 * results page. Every attribute asked for is also a goal, so all of them reach the results even
 * though the single rule fails.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;

import org.junit.Test;

public class PromptTest extends EngineHost
{
   @Test
   public void everyPromptKindIsAskedAndItsAnswerTaken() throws Exception
   {
      start(new String[] {
         "MINCF 50",
         "RULE [uses all]",
         "IF [a] = True AND",
         "[b] = \"x\" AND",
         "[c] = \"x\" AND",
         "[d] = \"x\" AND",
         "[e] = \"x\" AND",
         "[f] > 0 AND",
         "[g] = \"x\"",
         "THEN [z] = True",
         "PROMPT [a] YESNO",
         "\"A?\"",
         "PROMPT [b] MULTCHOICE CF",
         "\"B?\"",
         "\"b1\"",
         "\"b2\"",
         "PROMPT [c] FORCEDCHOICE",
         "\"C?\"",
         "\"c1\"",
         "\"c2\"",
         "PROMPT [d] ALLCHOICE ELIM [c]",
         "\"D?\"",
         "\"c1\"",
         "\"d2\"",
         "\"d3\"",
         "MAXVALS [d] 2",
         "PROMPT [e] CHOICE",
         "\"E?\"",
         "\"e1\"",
         "\"e2\"",
         "PROMPT [f] NUMERIC",
         "\"F?\"",
         "PROMPT [g] TEXT",
         "\"G?\"",
         "GOAL [g]", "GOAL [f]", "GOAL [e]", "GOAL [d]", "GOAL [c]", "GOAL [b]", "GOAL [a]" });
      // no makes [a] false, so the rule cannot fire, but each later prompt is still asked because
      // its attribute is a goal.
      answer("no");
      assertTrue(screen(), screen().contains("B?"));
      // Component 0 is the label, so index 3 is the 70 button, and b is recorded at 70%.
      onEdt(() ->
      {
         // The confidence row: a label, then buttons for 50, 60, 70, 80, 90 and 100.
         ((JRadioButton) find(JRadioButton.class, b -> b.getText().isEmpty()).getParent().getComponent(3)).doClick();
         return null;
      });
      answer("b2");
      answer("c1");
      assertTrue(screen().contains("D?"));
      // ELIM [c] drops c1, the value c already has, from d's choices.
      assertNull(onEdt(() -> button("c1")));
      // ALLCHOICE accepts several values, and MAXVALS 2 lets d keep both d2 and d3.
      answer("d2", "d3");
      // CHOICE shows its values as a list rather than as buttons.
      choose("e2");
      click("Submit");
      type("2.5");
      type("hello there");
      String screen = screen();
      assertTrue(screen, screen.contains("a is: false (100.0% confidence)"));
      assertTrue(screen, screen.contains("b is: b2 ( 70.0% confidence)"));
      assertTrue(screen, screen.contains("c is: c1 (100.0% confidence)"));
      assertTrue(screen, screen.contains("Value 1 of d is: d2 (100.0% confidence)"));
      assertTrue(screen, screen.contains("Value 2 of d is: d3 (100.0% confidence)"));
      assertTrue(screen, screen.contains("e is: e2 (100.0% confidence)"));
      assertTrue(screen, screen.contains("f is: 2.5 (100.0% confidence)"));
      assertTrue(screen, screen.contains("g is: hello there (100.0% confidence)"));
   }

   @Test
   public void aChoicePromptShowsAllItsValues() throws Exception
   {
      List<String> kb = new ArrayList<>(List.of("RULE [r]", "IF [v] = \"v16\"", "THEN [z] = True",
                                                "PROMPT [v] MULTCHOICE", "\"V?\""));

      for (int i = 1; i <= 16; i++)
         kb.add("\"v" + i + "\"");

      kb.add("GOAL [z]");
      start(kb.toArray(new String[0]));
      // v16 is the sixteenth and last value, so clicking it shows that the prompt lists all of
      // them.
      answer("v16");
      assertTrue(screen(), screen().contains("z is: true"));
   }

   @Test
   public void aNumericAnswerThatIsNoNumberOrOutOfRangeIsAskedAgain() throws Exception
   {
      start(new String[] {
         "RULE [r]",
         "IF [n] > 10",
         "THEN [big] = True",
         "PROMPT [n] NUMERIC",
         "\"How many?\"",
         "\"0\"",
         "\"100\"",
         "GOAL [n]" });
      // An answer that is no number comes back in the field wrapped in question marks, and the
      // prompt is asked again.
      type("many");
      assertTrue(screen().contains("How many?\n \n?many?"));
      // The two values of this NUMERIC prompt set its range, 0 to 100. 500 is refused the same
      // way, while 50 is taken.
      type("500");
      assertTrue(screen().contains("How many?\n \n?500?"));
      type("50");
      assertTrue(screen(), screen().contains("n is: 50.0 (100.0% confidence)"));
   }
}
