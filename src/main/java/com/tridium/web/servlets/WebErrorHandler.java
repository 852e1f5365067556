/*
 * Writes the error page for a failed request. It logs the localized server-error message with the
 * request URI, plus the exception when one is set. It then writes an HTML-encoded body that starts
 * with an "HTTP ERROR: 400" line.
 */
package com.tridium.web.servlets;

import com.tridium.util.ThrowableUtil;

import java.io.IOException;
import java.util.Optional;

import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

public class WebErrorHandler
        extends HttpServlet
{
  /**
   * Writes a stack trace only if three things hold: the web service enables it, the request
   * carries a context with a user, and the exception is not security-related. Otherwise the body
   * holds only the generic message.
   */
  protected void service(HttpServletRequest req,
                         HttpServletResponse resp)
    throws ServletException, IOException
  {
    boolean isSecurityException = false;
    boolean showTrace           = false;

    Throwable t = (Throwable)req.getAttribute("javax.servlet.error.exception");
    if (ThrowableUtil.toSecurity(t).isPresent()) isSecurityException = true;

    String msg = String.format("%1$s at %2$s", WEB_SERVER_ERROR, req.getAttribute("javax.servlet.error.request_uri") );

    // The full exception always goes to the servlet log, whether or not the trace is shown to the
    // client.
    if (t != null)
      getServletContext().log(msg, t);
    else
      getServletContext().log(msg);

    Optional<BIService> webService = Sys.findService(BWebService.TYPE);
    if (webService.isPresent()) {
      showTrace = ((BWebService)webService.get()).getShowStackTrace();
    }

    Context ctx = (Context)req.getAttribute("niagara.context");
    // Don't show trace without an authenticated user
    if (ctx == null || ctx.getUser() == null) showTrace = false;

    if (showTrace && !isSecurityException) {
      resp.getWriter().write(Encode.forHtml(HTTP_400_ERROR + ThrowableUtil.dumpToString(t)));
    } else {
      resp.getWriter().write(Encode.forHtml(HTTP_400_ERROR + WEB_SERVER_ERROR));
    }
  }

  /**
   * Looked up once from the "web" lexicon when the class loads.
   */
  private static String WEB_SERVER_ERROR = Lexicon.make("web").get("web.server.error");
  private static String HTTP_400_ERROR   = "HTTP ERROR: 400\n";
}
