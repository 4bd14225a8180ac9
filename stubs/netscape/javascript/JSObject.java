package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's LiveConnect bridge: no JavaScript runs here. getWindow hands back
 * the page's window, which by default prints each call on standard output as
 * "name(arg1, arg2, ...)" and returns null. A test may put its own window in {@link #window}
 * to play the page's script.
 */
public class JSObject
{
   public static JSObject window = new JSObject();

   public static JSObject getWindow(Applet applet)
   {
      return window;
   }

   public Object call(String name, Object[] args)
   {
      StringBuilder line = new StringBuilder(name).append('(');

      for (int i = 0; args != null && i < args.length; i++)
         line.append(i > 0 ? ", " : "").append(args[i]);

      System.out.println(line.append(')'));
      return null;
   }
}
