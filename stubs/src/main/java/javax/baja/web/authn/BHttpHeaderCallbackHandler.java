/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.authn;

import java.io.IOException;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Drives a login carried in Authorization headers; the same return codes as BWebCallbackHandler.
 */
public abstract class BHttpHeaderCallbackHandler
  extends BObject
  implements CallbackHandler
{
  public abstract int handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException;

  public abstract String getUsername();

  /**
   * The parameters of the Authentication-Info header sent once the login succeeds.
   */
  public abstract Map<String, String> getAuthInfoParameters();
}
