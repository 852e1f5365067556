/*
 * Builds the request's web operation from the resolved target and stores it as "niagara.op" for
 * later filters and servlets. A request that names no path never reaches the chain. It is
 * redirected to the home page when that is enabled, or otherwise rejected with 400.
 */
package com.tridium.web.filters;

import com.tridium.web.servlets.NWebOp;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet filter used to setup and attach the WebOp to the request.
 *
 */
public final class WebOpFilter
  implements Filter
{

  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    // The web service is looked up once at init and shared by every operation this filter creates.
    service = (BWebService)Sys.getService(BWebService.TYPE);
    // Redirecting stays off unless the "redirectToHome" init parameter parses as true; a null
    // config or a missing parameter leaves it false.
    redirectToHome = filterConfig != null && Boolean.parseBoolean(filterConfig.getInitParameter("redirectToHome"));
  }

  public void destroy()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;

    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    if (target == null)
    {
      req.getServletContext().log("No Target available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    try
    {
      NWebOp op = new NWebOp(target, service, req, resp);
      op.initWebEnv();
      String pathInfo = req.getPathInfo();
      // Path info is used first; with none, the query string is checked instead. Null, empty or a
      // single character such as "/" all count as naming nothing.
      if (pathInfo == null)
      {
        pathInfo = req.getQueryString();
      }
      if (pathInfo == null || pathInfo.length() <= 1)
      {
        // if nothing is specified, use or redirect to default home page
        BOrd homePage = op.getWebEnv().getHomePage(op);
        // A redirect happens only for GET with a non-null home page; every other empty request
        // gets 400.
        if (redirectToHome && "GET".equalsIgnoreCase(req.getMethod()) && !homePage.isNull())
        {
          try
          {
            resp.sendRedirect(OrdTargetFilter.fromOrd(homePage));
          }
          catch (URISyntaxException e)
          {
            req.getServletContext().log("URI Syntax error: "+homePage, e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
          }
          return;
        }
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      req.setAttribute("niagara.op", op);
    }
    catch (Exception e)
    {
      // Any failure while building the operation or its environment ends the request with 400, so
      // later filters never see a half-made operation.
      req.getServletContext().log("Unable to create WebOp", e);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    chain.doFilter(req, resp);
  }

////////////////////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////////////////////

  private boolean redirectToHome = false;
  private BWebService service;
}
