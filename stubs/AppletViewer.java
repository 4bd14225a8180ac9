import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser that hosts the applet, doing the host's part and no more. It reads a
 * page: the class, width and height from its &lt;applet&gt; tag, and a parameter from each
 * &lt;param name="..." value="..."&gt;. It creates the applet, shows it in a window of that size
 * with a status line under it, and calls init() and start(). Closing the window calls stop() and
 * destroy() and ends the program.
 *
 * Usage: AppletViewer PAGE.html
 */
public class AppletViewer extends JFrame implements AppletStub, AppletContext
{
   private static final Pattern ATTRIBUTE =
      Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

   public final Applet applet;
   public final JLabel status = new JLabel(" ");
   private final URL page;
   private final Map<String, String> parameters = new HashMap<>();
   private boolean active;

   public AppletViewer(URL page) throws Exception
   {
      super(page.toString());
      this.page = page;
      String html;

      try (InputStream in = page.openStream())
      {
         html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }

      Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);

      if (!tag.find())
         throw new IllegalArgumentException("No <applet> tag in " + page);

      Map<String, String> applet_tag = attributes(tag.group(1));
      Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);

      // Parameter names are matched without regard to case, as a browser does.
      while (param.find())
      {
         Map<String, String> attrs = attributes(param.group(1));
         parameters.put(attrs.get("name").toLowerCase(), attrs.get("value"));
      }

      String code = applet_tag.get("code").replaceFirst("\\.class$", "");
      applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
      applet.setStub(this);
      applet.setPreferredSize(new Dimension(Integer.parseInt(applet_tag.get("width")),
                                            Integer.parseInt(applet_tag.get("height"))));
      add(applet, BorderLayout.CENTER);
      add(status, BorderLayout.SOUTH);
      pack();
      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent e)
         {
            active = false;
            applet.stop();
            applet.destroy();
            System.exit(0);
         }
      });
      applet.init();
      setVisible(true);
      active = true;
      applet.start();
   }

   private static Map<String, String> attributes(String text)
   {
      Map<String, String> attrs = new HashMap<>();
      Matcher m = ATTRIBUTE.matcher(text);

      while (m.find())
      {
         String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
         attrs.put(m.group(1).toLowerCase(), value);
      }

      return attrs;
   }

   public static void main(String[] args) throws Exception
   {
      URL page = new File(args[0]).toURI().toURL();
      SwingUtilities.invokeAndWait(() ->
      {
         try
         {
            new AppletViewer(page);
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
   }

   // AppletStub

   public boolean isActive()
   {
      return active;
   }

   public URL getDocumentBase()
   {
      return page;
   }

   public URL getCodeBase()
   {
      try
      {
         return new URL(page, ".");
      }
      catch (Exception e)
      {
         return page;
      }
   }

   public String getParameter(String name)
   {
      return parameters.get(name.toLowerCase());
   }

   public AppletContext getAppletContext()
   {
      return this;
   }

   public void appletResize(int width, int height)
   {
      applet.setPreferredSize(new Dimension(width, height));
      pack();
   }

   // AppletContext: only the status line is shown; the other members do nothing.

   public void showStatus(String text)
   {
      status.setText(text);
   }

   public AudioClip getAudioClip(URL url)
   {
      return null;
   }

   public Image getImage(URL url)
   {
      return null;
   }

   public Applet getApplet(String name)
   {
      return null;
   }

   public Enumeration<Applet> getApplets()
   {
      return Collections.emptyEnumeration();
   }

   public void showDocument(URL url)
   {
   }

   public void showDocument(URL url, String target)
   {
   }

   public void setStream(String key, InputStream stream)
   {
   }

   public InputStream getStream(String key)
   {
      return null;
   }

   public Iterator<String> getStreamKeys()
   {
      return Collections.emptyIterator();
   }
}
