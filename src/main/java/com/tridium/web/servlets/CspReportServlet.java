package com.tridium.web.servlets;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet that receives Content Security Policy violation reports.
 */
public class CspReportServlet extends HttpServlet
{
  private static final long serialVersionUID = -5629164106063566237L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Oversized reports are dropped with no error. A report of unknown length (-1) is read up to
    // one byte past the limit, so an oversized one is dropped as well.
    if (req.getContentLength() > MAX_CSP_REPORT_SIZE)
    {
      return;
    }
    byte[] report = req.getInputStream().readNBytes(MAX_CSP_REPORT_SIZE + 1);
    if (report.length > MAX_CSP_REPORT_SIZE)
    {
      return;
    }
    String violationText = new String(report, StandardCharsets.UTF_8);

    // An empty body is ignored and neither stored nor logged.
    if (violationText.isEmpty())
    {
      return;
    }

    // A failure to store the text is logged but does not stop the report being logged below.
    try
    {
      setViolationText(violationText);
    }
    catch (Exception e)
    {
      LOG.log(SEVERE, "Could not set CSP violation text", e);
    }

    // If SEVERE is off, nothing is logged and the flag stays unset, so the next report can still
    // take the SEVERE path.
    if (LOG.isLoggable(SEVERE))
    {
      // First log in SEVERE, subsequent ones in FINE
      if (logged.getAndSet(true))
      {
        if (LOG.isLoggable(FINE))
        {
          LOG.fine(violationText);
        }
      }
      else
      {
        LOG.severe(violationText);
        LOG.severe(Lexicon.make("web").get("cspServlet.switchingToFineLog", 
            "Additional CSP violations will be logged to the 'web.reporting.csp' log with severity FINE."));
      }
    }
  }

  private static void setViolationText(String violationText)
  {
    BWebService service =
      (BWebService)Sys.getService(BWebService.TYPE);
    service.getHttpHeaderProviders()
      .getContentSecurityPolicy()
      .setViolationText(violationText);
  }

  private static final Logger LOG = Logger.getLogger("web.reporting.csp");

  private static final String MAX_CSP_REPORT_SIZE_KEY =
      "niagara.web.security.csp.maxReportSize";

  /**
   * Maximum size in bytes of Content-Security-Policy reports.
   */
  private static final int MAX_CSP_REPORT_SIZE = AccessController.doPrivileged(
      (PrivilegedAction<Integer>)() -> Integer.getInteger(MAX_CSP_REPORT_SIZE_KEY, 8096));

  private static final AtomicBoolean logged = new AtomicBoolean(false);
}
