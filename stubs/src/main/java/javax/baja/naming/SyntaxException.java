/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

/**
 * Thrown when an ORD does not parse.
 */
public class SyntaxException
  extends RuntimeException
{
  public SyntaxException(String message)
  {
    super(message);
  }
}
