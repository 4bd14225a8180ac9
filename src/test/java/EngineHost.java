import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Hosts the engine as the program does: a page with its parameters, opened through the
 * AppletViewer stand-in, the knowledge base beside it. Drives the real controls on the event
 * thread and reads what the screen shows.
 */
public abstract class EngineHost
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   protected AppletViewer viewer;
   protected e2gRuleEngine engine;
   /** The calls the page's script received, as "name(arg1, arg2)". */
   protected final List<String> scriptCalls = new ArrayList<>();
   /** The Submit button's text, which TRANSLATE may change. */
   protected String submit = "Submit";

   /** Writes lines as a file beside the page, each ending in CR LF. */
   protected File write(String name, String... lines) throws Exception
   {
      File file = new File(folder.getRoot(), name);
      Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /** Writes test.kb and a page with KBURL pointing at it, opens it and presses Start. */
   protected void start(String[] kb, String... params) throws Exception
   {
      write("test.kb", kb);
      open(params);
      click("Start the consultation");
   }

   /** Opens a page whose parameters are name, value pairs; KBURL is test.kb unless given. */
   protected void open(String... params) throws Exception
   {
      StringBuilder page = new StringBuilder("<applet code=\"e2gRuleEngine.class\" width=\"640\" height=\"420\">\n");
      boolean kbUrl = false;

      for (int i = 0; i < params.length; i += 2)
      {
         page.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
         kbUrl |= params[i].equals("KBURL");
      }

      if (!kbUrl)
         page.append("<param name=\"KBURL\" value=\"test.kb\">\n");

      File html = new File(folder.getRoot(), "page.html");
      Files.write(html.toPath(), page.append("</applet>\n").toString().getBytes(StandardCharsets.UTF_8));
      open(html);
   }

   protected void open(File page) throws Exception
   {
      JSObject.window = new JSObject()
      {
         @Override
         public Object call(String name, Object[] args)
         {
            scriptCalls.add(name + "(" + String.join(", ", (String[]) args) + ")");
            return onScriptCall(name, (String[]) args);
         }
      };
      onEdt(() -> viewer = new AppletViewer(page.toURI().toURL()));
      engine = (e2gRuleEngine) viewer.applet;

      // The engine builds its start page on the first paint.
      for (int i = 0; i < 200 && onEdt(() -> find(JButton.class, b -> true)) == null; i++)
         Thread.sleep(50);
   }

   /** The page's script; a test overrides it to act on a call. */
   protected Object onScriptCall(String name, String[] args)
   {
      return null;
   }

   @After
   public void close() throws Exception
   {
      onEdt(() ->
      {
         for (Window window : Window.getWindows())
            window.dispose();

         return null;
      });
      JSObject.window = new JSObject();
   }

   /** The first component of the type showing in the engine that passes the check, or null. */
   protected <T extends Component> T find(Class<T> type, Predicate<T> check)
   {
      List<T> all = all(type);

      for (T t : all)
         if (check.test(t))
            return t;

      return null;
   }

   protected <T extends Component> List<T> all(Class<T> type)
   {
      return collect(engine.getContentPane(), type);
   }

   /** The components of the type in c and below it. */
   protected static <T extends Component> List<T> collect(Component c, Class<T> type)
   {
      List<T> found = new ArrayList<>();
      collect(c, type, found);
      return found;
   }

   private static <T extends Component> void collect(Component c, Class<T> type, List<T> found)
   {
      if (type.isInstance(c))
         found.add(type.cast(c));

      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            collect(child, type, found);
   }

   protected <T> T onEdt(Callable<T> task) throws Exception
   {
      if (SwingUtilities.isEventDispatchThread())
         return task.call();

      AtomicReference<T> result = new AtomicReference<>();
      AtomicReference<Exception> error = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() ->
      {
         try
         {
            result.set(task.call());
         }
         catch (Exception e)
         {
            error.set(e);
         }
      });

      if (error.get() != null)
         throw error.get();

      return result.get();
   }

   /** The button, radio button or check box showing this text, or null. */
   protected AbstractButton button(String text)
   {
      return find(AbstractButton.class, x -> x.getText().trim().equals(text));
   }

   /** Presses the button, radio button or check box showing this text. */
   protected void click(String text) throws Exception
   {
      onEdt(() ->
      {
         AbstractButton b = button(text);

         if (b == null)
            throw new AssertionError("No button \"" + text + "\" on: " + screen());

         b.doClick();
         return null;
      });
   }

   /** Whether the radio button or check box showing this text is selected. */
   protected boolean selected(String text) throws Exception
   {
      return onEdt(() -> button(text).isSelected());
   }

   /** Clicks each choice, then Submit. */
   protected void answer(String... choices) throws Exception
   {
      for (String choice : choices)
         click(choice);

      click(submit);
   }

   /** Types into the answer field, then presses Submit. */
   protected void type(String text) throws Exception
   {
      onEdt(() ->
      {
         find(JTextField.class, f -> true).setText(text);
         return null;
      });
      click(submit);
   }

   /** Chooses an entry of the list showing it. */
   protected void choose(String item) throws Exception
   {
      onEdt(() ->
      {
         @SuppressWarnings("unchecked")
         JComboBox<Object> box = find(JComboBox.class, b ->
         {
            for (int i = 0; i < b.getItemCount(); i++)
               if (b.getItemAt(i).equals(item))
                  return true;

            return false;
         });

         if (box == null)
            throw new AssertionError("No list entry \"" + item + "\" on: " + screen());

         box.setSelectedItem(item);
         return null;
      });
   }

   /** The text of the labels, fields and page showing, one per line. */
   protected String screen() throws Exception
   {
      return onEdt(() ->
      {
         StringBuilder text = new StringBuilder();

         for (Component c : all(Component.class))
            if (c instanceof JLabel)
               text.append(((JLabel) c).getText()).append('\n');
            else if (c instanceof JTextField)
               text.append(((JTextField) c).getText()).append('\n');
            else if (c instanceof JEditorPane)
               text.append(((JEditorPane) c).getDocument().getText(0, ((JEditorPane) c).getDocument().getLength())).append('\n');

         return text.toString().replace('\u00a0', ' ');
      });
   }

   /** Waits for a page that loads in the background to show the text; returns the screen. */
   protected String waitFor(String text) throws Exception
   {
      for (int i = 0; i < 100 && !screen().contains(text); i++)
         Thread.sleep(50);

      return screen();
   }

   /** Clicks on the link showing this text in the page. */
   protected void clickLink(String text) throws Exception
   {
      onEdt(() ->
      {
         JEditorPane page = find(JEditorPane.class, p -> true);
         int at = page.getDocument().getText(0, page.getDocument().getLength()).indexOf(text) + 1;
         Rectangle2D box = page.modelToView2D(at);
         page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                           (int) box.getCenterX(), (int) box.getCenterY(), 1, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   /** The text of the debug window. */
   protected String debug() throws Exception
   {
      return onEdt(() -> engine.debugArea.getText());
   }
}
