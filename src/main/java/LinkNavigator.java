/*
 * Loads the target of each activated hyperlink into the engine's info editor and ignores hover
 * events; a load failure is reported to the debug area only when debugging is on.
 */
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class LinkNavigator implements HyperlinkListener
{
   private e2gRuleEngine engine;

   LinkNavigator(e2gRuleEngine e)
   {
      engine = e;
   }

   public final void hyperlinkUpdate(HyperlinkEvent e)
   {
     if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
         return;

      try
      {
          URL url = e.getURL();
          engine.infoEditor.setPage(url);
      }
      catch (Exception err)
      {
         if (engine.debugEnabled)
              engine.debugArea.append("ERROR " + err.getMessage());
      }
   }
}
