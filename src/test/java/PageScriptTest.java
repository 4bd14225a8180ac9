/*
 * Checks the methods the page's script can call on the engine. These read attributes, values,
 * confidence and indexes after a consultation, load values through loadValue, restart with another
 * knowledge base, and set the title and colours. onScriptCall is overridden so that a call from
 * the engine can itself call back into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class PageScriptTest extends EngineHost
{
   /**
    * Return codes of the loadValue calls made from the script, in call order.
    */
   private final List<Integer> loaded = new ArrayList<>();

   @Override
   protected Object onScriptCall(String name, String[] args)
   {
      // Values are loaded only on a call whose first argument is 0, which the next test expects to
      // come while the knowledge base is being loaded.
      if (args[0].equals("0"))
      {
         loaded.add(engine.loadValue("home", "flat", 90));
         loaded.add(engine.loadValue("likes walks", "maybe", 100));
      }

      return null;
   }

   @Test
   public void thePageReadsTheValuesAfterAConsultation() throws Exception
   {
      start(ConsultationTest.pets("MAXVALS [pet] 2"));
      assertEquals(1, engine.getGoalAttr());
      answer("flat");
      type("3");
      // MAXVALS 2 makes the engine look for a second pet after cat, so Dog asks about walks; no
      // leaves pet with a single value.
      answer("no");
      assertTrue(screen(), screen().contains("pet is: cat"));
      assertEquals(5, engine.getAttrCount());
      assertEquals("pet", engine.getAttrName(3));
      assertEquals("", engine.getAttrName(6));
      assertEquals("flat", engine.getAttrValue(1));
      // Attribute names are matched regardless of case.
      assertEquals("cat", engine.getAttrValue("PET", 1));
      assertEquals("", engine.getAttrValue("pet", 2));
      assertEquals("", engine.getAttrValue("pet", 3));
      assertEquals("", engine.getAttrValue("colour", 1));
      assertEquals(100, engine.getAttrCF(2), 0);
      assertEquals(100, engine.getAttrCF("pet", 1), 0);
      assertEquals(0, engine.getAttrCF("pet", 3), 0);
      // The second pet value has a slot of its own at index 5. A third, beyond MAXVALS 2, gives 0,
      // an empty value and zero confidence.
      assertEquals(5, engine.getAttrIx("pet", 2));
      assertEquals(0, engine.getAttrIx("pet", 3));
      assertEquals(0, engine.getAttrIx("colour", 1));
      assertEquals(2, engine.getMaxVals("pet"));
      assertEquals(0, engine.getMaxVals("colour"));
      // The goal attribute read 1 while pet was sought and reads 0 once the results show.
      assertEquals(0, engine.getGoalAttr());
   }

   @Test
   public void theScriptLoadsValuesOnlyWhileTheKnowledgeBaseIsLoaded() throws Exception
   {
      start(ConsultationTest.PETS, "JSFUNCTION", "report");
      // The load of home at 90 returns 0 and skips the home prompt. maybe is not taken for the
      // yes/no walks attribute, so that load returns -1.
      assertEquals(List.of(0, -1), loaded);
      assertTrue(screen(), screen().contains("Hours away?"));
      // Once loading is over, loadValue returns -1 even for a known attribute.
      assertEquals(-1, engine.loadValue("hours away", "5", 100));
      type("3");
      answer("no");
      // The loaded 90% for home carries through Cat: 90 × 100 / 100 = 90.
      assertTrue(screen(), screen().contains("pet is: cat ( 90.0% confidence)"));
   }

   @Test
   public void theScriptRestartsWithAnotherKnowledgeBaseAndSetsTitleAndColours() throws Exception
   {
      // other.kb begins with a byte order mark, which the load is expected to pass over.
      write("other.kb", "\uFEFFRULE [r]", "IF [size] = \"big\"", "THEN [fits] = False",
            "PROMPT [size] CHOICE", "\"How big?\"", "\"big\"", "\"small\"", "GOAL [fits]");
      start(ConsultationTest.PETS);
      onEdt(() -> engine.restartE2g("other.kb", true));
      assertTrue(screen(), screen().contains("How big?"));
      // Colours are accepted with and without a leading #. The test reads the first as the
      // background, the second as prompt text and the third as the title.
      onEdt(() -> engine.setAppTitle("Sizes") + engine.resetColors("#FF0000", "00ff00", "#0000FF"));
      choose("big");
      click("Submit");
      // After this restart, big makes fits false but no results page appears.
      assertFalse(screen(), screen().contains("FINAL RESULTS"));
      assertEquals("false", engine.getAttrValue("fits", 1));

      // The title and colours set before this restart still apply to the pages it builds.
      onEdt(() -> engine.restartE2g("other.kb", false));
      JLabel title = onEdt(() -> find(JLabel.class, l -> l.getText().equals("Sizes")));
      assertEquals(Color.blue, title.getForeground());
      assertEquals(Color.red, engine.getContentPane().getBackground());
      assertEquals(Color.green, onEdt(() -> find(JLabel.class, l -> l.getText().equals("How big?"))).getForeground());
      choose("small");
      click("Submit");
      assertTrue(screen(), screen().contains("FINAL RESULTS: Sizes"));
   }
}
