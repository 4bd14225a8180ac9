package netscape.javascript;

/**
 * Stand-in for the browser's LiveConnect bridge: the exception a failed JavaScript call throws.
 */
public class JSException extends RuntimeException
{
   public JSException(String message)
   {
      super(message);
   }
}
