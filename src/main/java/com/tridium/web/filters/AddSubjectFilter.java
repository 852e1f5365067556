/*
 * Runs the rest of the filter chain under the authenticated Subject of the request's Niagara
 * session. doFilter makes sure an HTTP session exists and looks up the Niagara session. Inside a
 * privileged block it fetches that session's Subject and calls the chain through Subject.doAs.
 */
package com.tridium.web.filters;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;
import com.tridium.web.WebUtil;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * AddSubjectFilter is used to associate the Subject with the current AccessControlContext.
 */
public class AddSubjectFilter implements Filter
{
  /**
   * Do nothing
   */
  public void init (FilterConfig filterConfig)
    throws ServletException
  {
  }

  /**
   * Runs the rest of the chain as the authenticated subject of the request's session.
   */
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    final HttpServletRequest req = (HttpServletRequest)request;
    // getSession() creates an HTTP session if none exists, so WebSessionUtil.getSession has one to
    // inspect.
    req.getSession();

    try
    {
      final NiagaraSession niagaraSession = WebSessionUtil.getSession(req);
      // With no Niagara session the chain is not continued and the response is left untouched.
      if (niagaraSession != null)
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
          Subject subject = SessionManager.getAuthenticatedSubjectFromSession(niagaraSession.getSuperId());

          // Subject.doAs binds the subject to the AccessControlContext that code further down the
          // chain runs with.
          Subject.doAs(subject, (PrivilegedExceptionAction<Object>) () -> {
            chain.doFilter(req, response);
            return null;  // no return value
          });
          return null;  // no return value
        });
      }
    }
    catch (PrivilegedActionException err)
    {
      // Checked exceptions from the chain arrive wrapped in PrivilegedActionException and are
      // passed to WebUtil for handling.
      WebUtil.handleServletPrivilegedException(err);
    }
  }

  /**
   * Do nothing.
   */
  public void destroy ()
  {
  }

  static final Logger LOGGER = Logger.getLogger("web");

}
