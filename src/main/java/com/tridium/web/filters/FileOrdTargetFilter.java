package com.tridium.web.filters;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FileOrdTargetFilter resolves the target BObject. Used for files.
 *
 */
public final class FileOrdTargetFilter
  implements Filter
{

//////////////////////////////////////////////////////////////////////////
// Filter
//////////////////////////////////////////////////////////////////////////

  /**
   * Initialize FileOrdTargetFilter. The following parameter
   * is supported:
   *   - [prefix] - ord prefix for resolving local ords
   * The filter name is taken from the filter configuration.
   */
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    // apply params
    if (filterConfig != null)
    {
      String p, n;
      if ((p = filterConfig.getInitParameter("prefix")) != null) prefix = p;
      if ((n = filterConfig.getFilterName()) != null) filterName = n;
    }
  }

  /**
   * Destroy nothing.
   */
  public void destroy()
  {
  }

  /**
   * Resolve the ord target and setup the request
   * attribute "niagara.target".  Unless there is
   * an exception, this filter always calls next in chain.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // check request/response type
    final HttpServletRequest req = (HttpServletRequest)request;
    final HttpServletResponse resp = (HttpServletResponse)response;

    // before doing anything; we need the path info to be correct
    String pathInfo = req.getPathInfo();
    if (pathInfo == null) pathInfo = "";

    // verify no "pipes"
    if (pathInfo.contains("|"))
    {
      log(req, "Invalid path info: " + pathInfo);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // verify no relative paths
    if (pathInfo.contains("../"))
    {
      log(req, "Invalid path info: " + pathInfo);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // strip initial slash
    if (pathInfo.startsWith("/"))
      pathInfo = pathInfo.substring(1, pathInfo.length());

    // resolve the relative ord to a target obj
    try
    {
      // get context from BWebSession; by this point it should have been set into
      // the request attributes; if not we'll 400
      Context cx = (Context)req.getAttribute("niagara.context");
      if (cx == null || cx.getUser() == null)
      {
        log(req, "No valid Context");
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      // resolve with privileges
      final String pi = pathInfo;
      AccessController.doPrivileged(
        (PrivilegedAction<Void>) () -> {
          // perform the actual resolution
          OrdTarget target = BOrd.make(prefix + pi).resolve(BLocalHost.INSTANCE, cx);
          // store the file target
          req.setAttribute("niagara.target", target);
          return null;
        } );
    }
    catch (Throwable e)
    {
      if (!(e instanceof ModuleNotFoundException &&
          ((ModuleNotFoundException)e).getModuleName().startsWith("theme")))
      {
        log(req, "Could not resolve ORD", e);
      }
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // done, follow the next link in the chain
    chain.doFilter(req, resp);
  }

  private void log(HttpServletRequest req, String msg)
  {
    req.getServletContext().log(filterName + ": " + msg);
  }

  private void log(HttpServletRequest req, String message, Throwable e)
  {
    req.getServletContext().log(filterName + ": " + message, e);
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private String prefix = "file:^";
  private String filterName = "";

}
