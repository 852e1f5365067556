/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

/**
 * Thrown when an ORD parses but names nothing.
 */
public class UnresolvedException
  extends RuntimeException
{
  public UnresolvedException(String message)
  {
    super(message);
  }
}
