/*
 * Drives whole consultations over a small pets knowledge base and checks the screens the engine
 * shows. In that base Cat needs a flat and fewer than 8 hours away, and Dog needs a house or a
 * liking for walks. Each test writes the base, opens a page through the inherited host, presses
 * controls by their text and reads labels and fields back. Other test classes reuse the shared
 * PETS lines and extend them with extra statements through pets.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ConsultationTest extends EngineHost
{
   static final String[] PETS = {
      "RULE [Cat]",
      "IF [home] = \"flat\" AND",
      "[hours away] < 8",
      "THEN [pet] = \"cat\"",
      "RULE [Dog]",
      "IF [home] = \"house\" OR",
      "[likes walks] = True",
      "THEN [pet] = \"dog\"",
      "PROMPT [home] MULTCHOICE",
      "\"Where do you live?\"",
      "\"flat\"",
      "\"house\"",
      "PROMPT [hours away] NUMERIC",
      "\"Hours away?\"",
      "PROMPT [likes walks] YESNO",
      "\"Long walks?\"",
      "GOAL [pet]" };

   /** The pets knowledge base with more lines after it. */
   static String[] pets(String... extra)
   {
      // Copies PETS into a new array long enough for both, with the tail left for the extra lines,
      // so PETS itself is not changed.
      String[] kb = Arrays.copyOf(PETS, PETS.length + extra.length);
      System.arraycopy(extra, 0, kb, PETS.length, extra.length);
      return kb;
   }

   @Test
   public void startPageShowsThePageParameters() throws Exception
   {
      // Unlike start, open writes no knowledge base and presses nothing. The file is therefore
      // written here, and the start page can be checked before it is left.
      write("test.kb", PETS);
      open("APPTITLE", "Pets", "APPSUBTITLE", "Which one?", "STARTBUTTON", "Go on");
      String screen = screen();
      assertTrue(screen, screen.contains("Pets\nWhich one?"));
      click("Go on");
      assertTrue(screen().contains("Where do you live?"));
   }

   @Test
   public void forwardChainingAndPromptFirstReachTheirResults() throws Exception
   {
      // Backward chaining would try Dog for a surer value; forward chaining takes 90 as a fact.
      start(new String[] {
         "RULE [Cat]", "IF [home] = \"flat\"", "THEN [pet] = \"cat\" @ 90",
         "RULE [Dog]", "IF [likes walks] = True", "THEN [pet] = \"dog\"",
         "PROMPT [home] MULTCHOICE", "\"Where do you live?\"", "\"flat\"", "\"house\"",
         "PROMPT [likes walks] YESNO", "\"Long walks?\"",
         "GOAL [pet]" }, "REFLAG", "FALSE");
      answer("flat");
      assertTrue(screen(), screen().contains("pet is: cat ( 90.0% confidence)"));
      close();

      // PROMPTFIRST asks the goal's own prompt before any rule is tried. A CHOICE prompt shows its
      // values as a list, so the answer is chosen rather than clicked.
      start(pets("PROMPT [pet] CHOICE", "\"Which pet?\"", "\"cat\"", "\"dog\""), "PROMPTFIRST", "TRUE");
      assertTrue(screen(), screen().contains("Which pet?"));
      choose("dog");
      click("Submit");
      assertTrue(screen(), screen().contains("pet is: dog (100.0% confidence)"));
   }

   @Test
   public void whyAskShowsTheRuleBeingTriedAndReturnAsksAgain() throws Exception
   {
      start(PETS);
      answer("flat");
      click("Why ask?");
      String screen = screen();
      assertTrue(screen, screen.contains("To find pet a value for hours away is needed to try this rule:"));
      assertTrue(screen, screen.contains("RULE: Cat If home is flat and hours away is less than 8.0 Then pet is cat"));
      assertTrue(screen, screen.contains("A value for: home has been determined"));
      assertTrue(screen, screen.contains("A value for: hours away has not yet been determined"));
      click("Return");
      assertTrue(screen().contains("Hours away?"));
   }

   @Test
   public void goBackAsksAnEarlierPromptAgainWithItsAnswerSelected() throws Exception
   {
      start(PETS);
      answer("flat");
      type("3");
      // From a prompt, Go Back first offers a list of earlier prompts. A second Go Back reissues
      // the chosen one with its last answer, 3.0 here, already in the field.
      click("Go Back");
      assertTrue(screen(), screen().contains("Select PROMPT to reissue"));
      choose("Hours away?");
      click("Go Back");
      assertTrue(screen(), screen().contains("Hours away?\n \n3.0"));
      // With 10 hours Cat fails, and Dog, finding no house, asks about walks; yes makes dog the
      // result.
      type("10");
      answer("yes");
      assertTrue(screen(), screen().contains("pet is: dog (100.0% confidence)"));
      click("Go Back");
      choose("Where do you live?");
      click("Go Back");
      assertTrue(selected("flat"));
   }

   @Test
   public void anEmptyAnswerStaysUnknownAfterGoingBack() throws Exception
   {
      start(PETS);
      answer("flat");
      // Submitting nothing leaves hours away unknown, so Cat cannot fire and Dog goes on to ask
      // about walks.
      type("");
      answer("no");
      click("Go Back");
      choose("Long walks?");
      click("Go Back");
      assertTrue(screen(), screen().contains("Long walks?"));
   }

   @Test
   public void restartBeginsANewConsultationWithNothingSelected() throws Exception
   {
      start(PETS);
      answer("flat");
      type("3");
      // Restart drops the answers given so far, and the home prompt comes back with neither choice
      // selected.
      click("Restart");
      assertTrue(screen().contains("Where do you live?"));
      assertFalse(selected("flat"));
      assertFalse(selected("house"));
      // house alone satisfies Dog's OR premise, so the result follows this single answer.
      answer("house");
      assertTrue(screen(), screen().contains("pet is: dog (100.0% confidence)"));
   }
}
