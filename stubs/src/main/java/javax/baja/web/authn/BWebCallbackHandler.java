/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.authn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.file.BajaFileUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Drives a browser login through requests to j_security_check. handleRequest answers 0 when the
 * handshake is done, 1 when it answered and the handshake goes on, 3 when the request is not for
 * this handler. Its login form comes from the resources loginForm.html and resetForm.html beside
 * this class, with {{username}} standing for the user's name.
 */
public abstract class BWebCallbackHandler
  extends BObject
  implements CallbackHandler, BILoginHTMLForm
{
  public abstract int handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException;

  public abstract String getUsername();

  @Override
  public void initialize(HttpServletRequest req, Context cx)
  {
    Object username = cx.getFacet("initUsername");
    initUsername = username == null ? "" : username.toString();
  }

  @Override
  public String getLoginFormHTML(Context cx, boolean resetMode)
    throws IOException
  {
    try (InputStream in = BWebCallbackHandler.class.getResourceAsStream(resetMode ? "resetForm.html" : "loginForm.html"))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BajaFileUtil.pipe(in, out);
      return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{{username}}", initUsername);
    }
  }

  private String initUsername = "";
}
