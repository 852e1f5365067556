/* Stand-in for the host station framework that loads this module. */
package javax.baja.security;

public class AuthenticationException
  extends SecurityException
{
  public AuthenticationException(String message)
  {
    super(message);
  }
}
