/*
 * Tests that knowledge-base settings reach the consultation screen: a disclaimer must be accepted
 * before questions appear, TRANSLATE and PARAM lines relabel and recolour the window, and accented
 * text survives a UTF-8 byte order mark or a named encoding. Each test writes a knowledge base
 * into the temporary folder, opens the engine through the inherited helpers, then drives it by
 * clicking and reads the result from screen().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SettingsTest extends EngineHost
{
   /** Presses Start, then the disclaimer dialog's button. */
   private void startAndAnswerDisclaimer(String choice) throws Exception
   {
      // Start opens a modal dialog, so it is pressed without waiting for it to return.
      SwingUtilities.invokeLater(() -> button("Start the consultation").doClick());
      AbstractButton button = null;

      // Polls up to 100 times at 50 ms, about five seconds, for a button with the choice text in
      // any showing dialog; each search runs on the event thread through onEdt.
      for (int i = 0; i < 100 && button == null; i++)
      {
         Thread.sleep(50);
         button = onEdt(() ->
         {
            for (Window w : Window.getWindows())
               if (w instanceof JDialog && w.isShowing())
                  for (AbstractButton b : EngineHost.collect(w, AbstractButton.class))
                     if (b.getText().equals(choice))
                        return b;

            return null;
         });
      }

      // Copied into a local that is never reassigned so the lambda below can capture it.
      AbstractButton found = button;
      onEdt(() ->
      {
         found.doClick();
         return null;
      });
      // Waits for the Start press to finish once the dialog has closed.
      onEdt(() -> null);
   }

   @Test
   public void theDisclaimerMustBeAcceptedToGoOn() throws Exception
   {
      write("test.kb", ConsultationTest.PETS);
      // Here the disclaimer comes in as a parameter to open, and pressing Exit must leave the quit
      // message on screen.
      open("DISCLAIMER", "For fun only");
      startAndAnswerDisclaimer("Exit");
      assertTrue(screen(), screen().contains("Must Quit!"));
      close();

      // The second pass puts the same disclaimer in a PARAM line of the knowledge base instead,
      // and Accept must lead on to the first question.
      write("test.kb", ConsultationTest.pets("PARAM \"DISCLAIMER\" = \"For fun only\""));
      open();
      startAndAnswerDisclaimer("Accept");
      assertTrue(screen(), screen().contains("Where do you live?"));
   }

   @Test
   public void translateAndParamLinesRelabelAndRecolour() throws Exception
   {
      start(ConsultationTest.pets(
         "TRANSLATE B_SUBMIT = \"Send\"",
         "TRANSLATE TR_NORESP = \"No idea\"",
         "TRANSLATE TR_ISRESULT = \"turns out as\"",
         "PARAM \"APPTITLE\" = \"From the base\"",
         "PARAM \"BGCOLOR\" = \"#00FF00\"",
         "PARAM \"TITLECOLOR\" = \"#FF0000\""));
      assertTrue(selected("No idea"));
      // The title label is found by its PARAM text; #FF0000 must give it a red foreground, and
      // #00FF00 a green content pane.
      assertEquals(Color.red, onEdt(() -> find(JLabel.class, l -> l.getText().equals("From the base"))).getForeground());
      assertEquals(Color.green, engine.getContentPane().getBackground());
      // Follows the B_SUBMIT translation, which relabels the submit button to Send.
      submit = "Send";
      answer("flat");
      type("3");
      assertTrue(screen(), screen().contains("FINAL RESULTS: From the base"));
      assertTrue(screen(), screen().contains("pet turns out as cat"));
   }

   @Test
   public void knowledgeBasesWithAByteOrderMarkOrAGivenEncodingKeepTheirText() throws Exception
   {
      String[] kb = { "RULE [r]", "IF [où] = \"là\"", "THEN [x] = True", "PROMPT [où] CHOICE", "\"Où vivez-vous ?\"", "\"là\"", "GOAL [x]" };
      byte[] text = (String.join("\r\n", kb) + "\r\n").getBytes(StandardCharsets.UTF_8);
      // The three bytes EF BB BF are the UTF-8 byte order mark, placed before the CRLF-joined
      // text.
      byte[] marked = new byte[text.length + 3];
      System.arraycopy(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, 0, marked, 0, 3);
      System.arraycopy(text, 0, marked, 3, text.length);
      Files.write(new File(folder.getRoot(), "test.kb").toPath(), marked);
      open();
      click("Start the consultation");
      assertTrue(screen(), screen().contains("Où vivez-vous ?"));
      choose("là");
      click("Submit");
      assertTrue(screen(), screen().contains("x is: true"));
      close();

      // The second pass writes the same lines in ISO-8859-1 with no mark, and KBENCODING names
      // that charset so "où" still reads correctly.
      Files.write(new File(folder.getRoot(), "latin.kb").toPath(), (String.join("\r\n", kb) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      open("KBURL", "latin.kb", "KBENCODING", "ISO-8859-1");
      click("Start the consultation");
      assertTrue(screen(), screen().contains("Où vivez-vous ?"));
   }
}
