package com.tridium.web.servlets;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.nre.diagnostics.DiagnosticUtil;
import com.tridium.web.WebUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Context;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SpeedTestServlet is used during a speed test to test latency, download, and upload speed.
 * 
 * This servlet handles the following for /download and /upload respectively:
 * /download - Returns a response body of 1mb.
 * /upload - Has no specific attribute requirements, just reads the stream until there is no more data left.
 * Note: /upload gets the bytes for speed calculation on the client side by getting the amount of bytes
 * it passed to the stream.  So the body size matters only on the client side.
 */
public class SpeedTestServlet extends HttpServlet
{
  /**
   * super.init is not called, so getServletConfig() returns null here. Logging uses
   * request.getServletContext() instead.
   */
  @Override
  public void init(ServletConfig sc) throws ServletException
  {}

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    Context cx = (Context)request.getAttribute("niagara.context");
    // Only super users may run the test. A missing context or user also gets 403.
    if ((cx == null) || (cx.getUser() == null) || (!cx.getUser().getPermissions().isSuperUser()))
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // getRequestURI excludes the query, and lowercasing makes matching case-insensitive. POST
    // paths must match exactly, while GET uses prefixes.
    String requestUri = request.getRequestURI().toLowerCase();
    if ("/niagaraspeedtest/upload".equals(requestUri))
    {
      // The body is only drained. Upload speed is computed on the client from the bytes it sent.
      InputStream in = request.getInputStream();
      // read the body and move on.
      while (in.read() != -1)
      {
      }
    }
    else if ("/niagaraspeedtest/results".equals(requestUri))
    {
      try (BufferedReader reader = request.getReader())
      {
        // When FINE is off, the body is not parsed, so malformed JSON goes unreported.
        if (DIAGNOSTIC_LOG.isLoggable(Level.FINE))
        {
          // Missing keys or non-numeric values throw and get a 400 from the catch below.
          JSONObject json = new JSONObject(new JSONTokener(reader));
          long latency = json.getLong("latency");
          long download = json.getLong("download");
          long upload = json.getLong("upload");

          // Records the latency, download, and upload in nanoseconds as diagnostics
          DiagnosticUtil.completeDuration(latency * 1000000L, "web.speedTest.latency", request.getRemoteAddr());
          DiagnosticUtil.completeDuration(download * 1000000L, "web.speedTest.download", request.getRemoteAddr());
          DiagnosticUtil.completeDuration(upload * 1000000L, "web.speedTest.upload", request.getRemoteAddr());
        }
      }
      catch (Throwable e)
      {
        request.getServletContext().log("Cannot Complete speedTestResults", e);
        WebUtil.sendSafeErrorToUser(response, HttpServletResponse.SC_BAD_REQUEST, e, cx);
      }
    }
    else
    {
      // Any other POST path is refused.
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    Context cx = (Context)request.getAttribute("niagara.context");
    if ((cx == null) || (cx.getUser() == null) || (!cx.getUser().getPermissions().isSuperUser()))
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // allow chunking.
    response.setHeader("transfer-encoding", "chunked");
    int byteSize = 0;

    String requestUri = request.getRequestURI().toLowerCase();
    // return a response body of 1mb.
    if (requestUri.startsWith("/niagaraspeedtest/download"))
    {
      // 1024 * 1024 = 1,048,576 iterations, each writing the character 'a'.
      byteSize = 1024 * 1024;
      byte data = 'a';
      for (int i = 0; i < byteSize; i++)
      {
        response.getWriter().write(data);
      }
    }

    // return no body for the latency test.
    if (requestUri.startsWith("/niagaraspeedtest/latency"))
    {}
  }

  /**
   * This logger's level decides whether speed test results are parsed and recorded at all.
   */
  private static final Logger DIAGNOSTIC_LOG = Logger.getLogger("diagnostics.web.speedTest");
}
