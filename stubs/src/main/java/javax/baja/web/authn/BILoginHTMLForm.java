/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.authn;

import java.io.IOException;

import javax.baja.sys.Context;
import javax.servlet.http.HttpServletRequest;

/**
 * An agent on an authentication scheme that gives the login page its credentials form.
 */
public interface BILoginHTMLForm
{
  void initialize(HttpServletRequest req, Context cx)
    throws IOException;

  /**
   * The form's HTML; in reset mode it asks for a new password.
   */
  String getLoginFormHTML(Context cx, boolean resetMode)
    throws IOException;
}
