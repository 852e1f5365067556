package com.tridium.web.filters;

import java.io.IOException;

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
 * TridiumSecurityFilter adds the appropriate security headers for web requests so
 * browsers understand behavior of the site.
 *
 */
public final class TridiumSecurityFilter
  implements Filter
{

//////////////////////////////////////////////////////////////////////////
// Filter
//////////////////////////////////////////////////////////////////////////

  /**
   * Initialize TridiumSecurityFilter. 
   */
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
    webService = (BWebService)Sys.getService(BWebService.TYPE);
  }

  /**
   * Add HTTP headers using all registered {@link BIHttpHeaderProvider}s from
   * the {@link BHttpHeaderProviders} in the {@link BWebService}.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // check request/response type
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = new TridiumSecurityServletResponse(request, response);

    // add HTTP headers to respond from BWebService
    webService.getHttpHeaderProviders().applyHeaders(req, resp);

    // follow the next link in the chain to the servlet
    chain.doFilter(request, resp);
  }

  /**
   * Destroy nothing.
   */
  public void destroy()
  {
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
 
  private BWebService webService;
 
}
