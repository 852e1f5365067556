/*
 * Redirects any request whose target is a BWebServlet to that servlet's own URL, carrying over the
 * view id and view query parameters. Other targets continue down the chain unchanged. The filter
 * needs "niagara.target" to be set already and answers 404 without it.
 */
package com.tridium.web.filters;

import java.io.IOException;
import java.net.URLEncoder;

import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BObject;
import javax.baja.web.BWebServlet;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to redirect between the servlet and WebOp servicing requests.
 *
 */
public final class WebServletRedirectFilter
  implements Filter
{

  public void init(FilterConfig filterConfig)
    throws ServletException
  {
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

    BObject obj = target.get();
    if (obj instanceof BWebServlet)
    {
      BWebServlet webServlet = (BWebServlet)obj;
      StringBuilder url = new StringBuilder();
      // For example, servlet "app" with view id "v" and parameter a=1 gives "/app?viewid=v&a=1".
      // With no view id it gives "/app?a=1", since "&" is added only once the query already holds
      // something.
      url.append("/").append(webServlet.getServletName());
      ViewQuery viewQuery = target.getViewQuery();
      if (viewQuery != null)
      {
        String viewId = viewQuery.getViewId();
        String[] paramNames = viewQuery.getParameterNames();
        // No "?" is appended when there is neither a view id nor any parameter.
        if (paramNames.length > 0 || viewId != null)
        {
          StringBuilder query = new StringBuilder();
          if (viewId != null)
          {
            query.append("viewid=").append(URLEncoder.encode(viewId, "UTF-8"));
          }
          for (String name : paramNames)
          {
            if (query.length() > 0)
            {
              query.append("&");
            }
            // Names and values are URL-encoded as UTF-8, so an "&" or "=" inside them cannot split
            // the query.
            query.append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(viewQuery.getParameter(name), "UTF-8"));
          }
          url.append("?").append(query);
        }
      }
      resp.sendRedirect(url.toString());
    }
    else
    {
      chain.doFilter(req, resp);
    }
  }


}
