/*
 * Answers two fixed paths and writes nothing for any other: /favicon.ico from an image file chosen
 * once in init, and /robots.txt with fixed text. init reads the web service's "favicon" ord, falls
 * back to a built-in module icon when it is absent or null, and resolves it inside a privileged
 * block, keeping it only if it is an image file. doGet lower-cases the path before matching, and
 * destroy clears the stored icon.
 */
package com.tridium.web.servlets;

import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.types.image.BImageFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DefaultServlet extends HttpServlet
{
  public void init() throws ServletException
  {
    // check 1st for favicon ord
    BWebService service = (BWebService) Sys.getService(BWebService.TYPE);
    // A null value or a null ord both lead to the built-in icon below.
    BOrd ord = (BOrd)service.get("favicon");
    BOrd icon;
    if (ord == null || ord.isNull())
      icon = BOrd.make("module://web/com/tridium/web/rc/favicon.ico");
    else
      icon = ord;

    if (icon != null && !icon.isNull())
    {
      final BOrd finalIcon = icon;
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        BIFile file = (BIFile) finalIcon.resolve(service).get();
        // A file that is not an image is not kept, so favicon stays null and /favicon.ico requests
        // are answered with no body.
        if (file instanceof BImageFile) {
          favicon = file;
        }
        else
        {
          System.out.println("Cannot load favicon from 'favicon' WebService Property. Only image files can be served a favicon!");
        }
        return null;
      });
    }
  }

  public void destroy()
  {
    // After this, /favicon.ico requests no longer match the first branch and get no body.
    favicon = null;
  }

  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
  {
    String pathInfo = req.getPathInfo();
    // Missing path info becomes "/", which matches neither served path.
    if (pathInfo == null)
    {
      pathInfo = "/";
    }
    // Matching is case-insensitive, e.g. "/Robots.TXT" becomes "/robots.txt" and gets the robots
    // text.
    pathInfo = pathInfo.toLowerCase();

    // favicon.ico
    if (favicon != null && pathInfo.equals("/favicon.ico"))
    {
      try
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          resp.setContentType(favicon.getMimeType());
          // Both streams are closed once pipe has copied the icon bytes to the response.
          try (InputStream in = favicon.getInputStream(); OutputStream out = resp.getOutputStream())
          {
            BajaFileUtil.pipe(in, out);
          }
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        WebUtil.handleServletPrivilegedException(e);
      }
    }
    // robots.txt
    else if (pathInfo.equals("/robots.txt"))
    {
      resp.setContentType("text/plain");
      resp.setHeader("Connection", "close");
      resp.getWriter().write(robotsTxt);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private BIFile favicon;
  /**
   * Tells every crawler that no path may be crawled.
   */
  public static final String robotsTxt = "User-agent: *\nDisallow: /\n";
}
