/*
 * Checks the developer's window that DEBUG opens beside a consultation. It covers the trace, the
 * trace on and off buttons, the status dump, the attribute analysis and closing, and also the
 * errors a faulty knowledge base reports into that window. Visibility checks and button presses go
 * through onEdt, so Swing is touched only on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.Test;

public class DebugTest extends EngineHost
{
   private boolean debugWindowShowing() throws Exception
   {
      return onEdt(() -> Arrays.stream(Frame.getFrames()).anyMatch(f ->
         f.getTitle().equals("KNOWLEDGE BASE DEVELOPER'S OUTPUT") && f.isVisible()));
   }

   private void press(JButton button) throws Exception
   {
      onEdt(() ->
      {
         button.doClick();
         return null;
      });
   }

   @Test
   public void theDebugWindowTracesDumpsAnalyzesAndCloses() throws Exception
   {
      start(ConsultationTest.PETS, "DEBUG", "TRUE");
      assertTrue(debugWindowShowing());
      assertTrue(debug(), debug().contains("STARTING NEW CONSULTATION WITH THE FOLLOWING GOAL(S):\n>pet\n"));
      assertTrue(debug(), debug().contains("TRYING RULE: Cat\n>Add to goal stack: home\n"));
      assertEquals("Trace is ON", engine.traceOnButton.getText());
      // Pressing the trace button brings up its off counterpart. While tracing is off, the answer
      // to home leaves no prompt line, and pressing the counterpart turns tracing back on before
      // hours away is typed.
      press(engine.traceOnButton);
      assertTrue(engine.traceOffButton.isShowing());
      answer("flat");
      assertFalse(debug(), debug().contains("*Prompt assigned"));
      press(engine.traceOffButton);
      type("3");
      assertTrue(debug(), debug().contains("*Prompt assigned: hours away=3.0"));
      press(engine.dumpButton);
      assertTrue(debug(), debug().contains("*** DUMP OF CURRENT KNOWLEDGE BASE STATUS ***"));
      assertTrue(debug(), debug().contains("Attribute 1: home=flat (S)(100.0%)"));
      // The analysis lists which prompt sets each attribute and which rules read it; home is read
      // by both Cat and Dog.
      press(engine.analyzeButton);
      assertTrue(debug(), debug().contains("[home] Determined by prompt 1"));
      assertTrue(debug(), debug().contains("[home] Used by rule(s) 1,2"));
      press(engine.closeButton);
      assertFalse(debugWindowShowing());
      close();

      // DEBUG can also come from a PARAM line in the knowledge base. Destroying the applet must
      // then take the window down with it.
      start(ConsultationTest.pets("PARAM \"DEBUG\" = \"TRUE\""));
      assertTrue(debugWindowShowing());
      onEdt(() ->
      {
         viewer.applet.destroy();
         return null;
      });
      assertFalse(debugWindowShowing());
   }

   @Test
   public void aFaultyKnowledgeBaseStopsWithItsErrorAndMarksTheColumn() throws Exception
   {
      // A premise list joined first with AND and then with OR stops the load.
      start(new String[] { "RULE [r]", "IF [a] = \"x\" AND", "[b] = \"y\" OR", "[c] = \"z\"", "THEN [d] = \"w\"" },
            "DEBUG", "TRUE");
      assertTrue(screen().contains("ERROR 630: Must Quit!"));
      // The debug text repeats the faulty line and then marks it with a caret. [b] = "y" OR is 12
      // characters long, so character 13 falls right after OR.
      assertTrue(debug(), debug().endsWith("ERROR 630: found on line 3 (below) before character 13\n"
                                           + "[b] = \"y\" OR\n[b] = \"y\" OR^"));
      close();

      // An unknown statement word is marked right after its four letters, before character 5.
      start(new String[] { "REM nothing", "FIND [a]" }, "DEBUG", "TRUE");
      assertTrue(screen().contains("ERROR 750: Must Quit!"));
      assertTrue(debug(), debug().endsWith("line 2 (below) before character 5\nFIND [a]\nFIND^"));
      close();

      // A KBURL naming no file ends with its own error, with DEBUG not set.
      start(new String[] { "GOAL [a]" }, "KBURL", "missing.kb");
      assertTrue(screen().contains("ERROR 800: Must Quit!"));
   }
}
