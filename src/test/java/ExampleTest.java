/*
 * Opens examples/pets.html, whose start button reads Start, and answers flat and 4 hours to reach
 * the cat result.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ExampleTest extends EngineHost
{
   @Test
   public void theExamplePagesKnowledgeBaseIsChainedBackwardToItsResult() throws Exception
   {
      open(new File("examples/pets.html"));
      click("Start");
      assertTrue(screen().contains("Where do you live?"));
      answer("flat");
      type("4");
      assertTrue(screen(), screen().contains("pet is: cat (100.0% confidence)"));
   }
}
