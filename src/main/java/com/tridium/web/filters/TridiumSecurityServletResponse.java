package com.tridium.web.filters;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class TridiumSecurityServletResponse
  extends HttpServletResponseWrapper
{
  /**
   * Save the request and response object.
   */
  public TridiumSecurityServletResponse(ServletRequest request, ServletResponse response)
  {
    super((HttpServletResponse)response);
    this.request = (HttpServletRequest)request;
  }

  @Override
  public void addCookie(Cookie c)
  {
    HttpServletResponse resp = (HttpServletResponse)getResponse();

    if (request.isSecure())
    {
      // all cookies over TLS should be secure so they
      // aren't sent over unencrypted channels (i.e., http)
      c.setSecure(true);
    }

    // pass back to wrapped response
    resp.addCookie(c);
  }

  private HttpServletRequest request;
}
