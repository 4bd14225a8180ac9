/*
 * Handles activated hyperlinks in the result pane in one of two ways. A description starting with
 * "@" is split into arguments and passed to the engine's JavaScript callback, and the page stays
 * as it is. Any other link is opened as a URL, its HTML charset comes from the engine setting or a
 * byte order mark, the page loads into the result editor, and the finish button replaces the
 * restart button. Load failures show in the result editor and, when tracing, in the debug area.
 */
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class LinkActivator implements HyperlinkListener
{
   private e2gRuleEngine engine;

   LinkActivator(e2gRuleEngine e)
   {
      engine = e;
   }

   public final void hyperlinkUpdate(HyperlinkEvent e)
   {
      String spec = "";

      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
      {
         try
         {
            spec = e.getDescription();

            // Links starting with "@" carry up to three ';'-separated arguments for a JavaScript callback
            if (spec.startsWith("@"))
            {
               String[] final_arr;
               String link_text = "9";

               // The array always starts with the fixed first element and holds one to three
               // arguments, so final_len runs from 2 to 4: "@a;b;c" gives {"9","a","b","c"}, "@a;"
               // gives {"9","a"}, and the fourth argument in "@a;b;c;d" is dropped.
               int final_len = 1, end;
               String[] tmp_arr = new String[4];
               tmp_arr[0] = link_text;
               String str = spec.substring(1);

               for (int i = 1; i < 4; i++)
               {
                  end = str.indexOf(";");

                  if (end < 0)
                  {
                     tmp_arr[i] = str;
                     final_len++;
                     break;
                  }
                  else
                  {
                     tmp_arr[i] = str.substring(0, end);
                     final_len++;
                  }

                  // A trailing ';' ends parsing here instead of adding an empty argument.
                  if ((end + 1) >= str.length())
                     break;
                  else
                     str = str.substring(end + 1);
               }

               final_arr = new String[final_len];
               final_arr[0] = tmp_arr[0];
               final_arr[1] = tmp_arr[1];

               if (final_len > 2)
                  final_arr[2] = tmp_arr[2];
    
               if (final_len > 3)
                  final_arr[3] = tmp_arr[3];
                  
               // With no callback set the link does nothing, but it still returns before any page
               // load.
               if (engine.jsCallback != null)
                  e2gRuleEngine.callJavaScriptFor(engine, engine.jsCallback, final_arr);

               return;
            }

            // Relative links resolve against the loaded page they are on, or else against the
            // document base.
            URL url = e.getURL() != null ? e.getURL() : new URL(engine.getDocumentBase(), spec);
            // Opening the stream first means an unreachable URL fails here, before the editor or
            // buttons change.
            InputStream in_st = url.openStream();
            String mime_type = "text/html";

            if (engine.htmlEncoding.length() > 0)
            {
               // The configured encoding is appended as-is after text/html, so it must carry its
               // own parameter separator.
               mime_type += engine.htmlEncoding;
               in_st.close();
            }
            else
            {
               // Detect the charset from the byte order mark
               byte[] bytes = new byte[2];
    
               bytes[0] = 0;
               bytes[1] = 0;

               try
               {
                  // A stream shorter than two bytes leaves the zeros in place, which match no mark
                  // and add no charset.
                  in_st.read(bytes, 0, 2);
               }
               finally
               {
                  in_st.close();
               }

               if ((-17 == bytes[0]) && (-69 == bytes[1]))
                  mime_type += ";charset=UTF-8";
               else if ((-1 == bytes[0]) && (-2 == bytes[1]))
                  mime_type += ";charset=UTF-16";
               else if ((-2 == bytes[0]) && (-1 == bytes[1]))
                  mime_type += ";charset=UTF-16";
            }
         
            engine.resultEditor.setContentType(mime_type);
            engine.resultEditor.setBackground(Color.white);
            engine.resultEditor.setPage(url);
            engine.bottomPanel.remove(engine.restartButton);
            engine.bottomPanel.add(engine.finishButton);
            engine.validate();
            engine.repaint();
         }
         catch (IOException err)
         {
            engine.resultEditor.setText("Unable to load hyperlink: " + spec +
                                        " message:" + err.getMessage());

            if (engine.traceEnabled)
               engine.debugArea.append("Unable to load hyperlink: " + spec + "\n");
         }
         catch (Exception err)
         {
            engine.resultEditor.setText("Unable to load hyperlink: " + spec +
                                        " message:" + err.getMessage());

            if (engine.traceEnabled)
               engine.debugArea.append("Unable to load hyperlink: " + spec + "\n");
         }
      }
   }
}
