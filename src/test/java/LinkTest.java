/*
 * Checks the links the engine offers: a HYPERLINK value on the results page that loads a page in
 * place, a JSHYPERLINK that calls the page's script, and an INFOLINK behind a prompt's ? button.
 * Linked pages load in the background, so waitFor polls the screen before each assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LinkTest extends EngineHost
{
   @Test
   public void aHyperlinkedValueLoadsItsPageAndReturnReplacesRestart() throws Exception
   {
      write("cat.html", "<html><body>All about cats</body></html>");
      start(ConsultationTest.pets("HYPERLINK [pet] = \"cat\" \"cat.html\""));
      answer("flat");
      type("3");
      assertTrue(screen().contains("Click underlined text to link to more information"));
      clickLink("cat");
      assertTrue(waitFor("All about cats").contains("All about cats"));
      // Return leaves the loaded page and shows the results again.
      click("Return");
      assertTrue(screen().contains("pet is: cat"));
      assertFalse(screen().contains("All about cats"));
   }

   @Test
   public void thePagesScriptIsCalledWithEachPhaseAndTheLinksPieces() throws Exception
   {
      start(ConsultationTest.pets("JSHYPERLINK [pet] = \"cat\" \"a;b;c\""), "JSFUNCTION", "report");
      answer("flat");
      type("3");
      clickLink("cat");
      click("Explain");
      click("Return");
      // The calls are recorded in order. The link's text a;b;c is split at each semicolon into
      // separate arguments after 9, and Explain and Return each add one more call.
      assertEquals(Arrays.asList("report(0)", "report(1)", "report(2)", "report(2)", "report(9, a, b, c)",
                                 "report(5)", "report(7)"), scriptCalls);
   }

   @Test
   public void theInfoButtonShowsThePromptsPageWhoseLinksLoadTheNext() throws Exception
   {
      write("info.html", "<html><body>Homes: <a href=\"more.html\">more</a></body></html>");
      write("more.html", "<html><body>Flats and houses</body></html>");
      // The INFOLINK is given as a full file URL built from the temporary folder.
      start(ConsultationTest.pets("INFOLINK [home] \"" + folder.getRoot().toURI() + "info.html\""));
      click("?");
      assertTrue(waitFor("Homes: more").contains("Homes: more"));
      clickLink("more");
      assertTrue(waitFor("Flats and houses").contains("Flats and houses"));
      click("Return");
      assertTrue(screen().contains("Where do you live?"));
   }
}
