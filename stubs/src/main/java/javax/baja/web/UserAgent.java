/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the station's own desktop clients by their User-Agent header.
 */
public final class UserAgent
{
  private UserAgent()
  {
  }

  public static boolean isNiagaraWebLauncher(HttpServletRequest req)
  {
    return has(req, "WebLauncher/");
  }

  public static boolean isNiagara4WebStart(HttpServletRequest req)
  {
    return has(req, "WebStart/4");
  }

  public static boolean isNiagaraAxWebStart(HttpServletRequest req)
  {
    return has(req, "WebStart/3");
  }

  private static boolean has(HttpServletRequest req, String token)
  {
    String ua = req.getHeader("User-Agent");
    return ua != null && ua.contains(token);
  }
}
