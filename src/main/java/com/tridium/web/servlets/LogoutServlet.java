package com.tridium.web.servlets;

import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User logout. Invalidates the current session and redirects to the
 * login page.<br>
 *
 */
public final class LogoutServlet
  extends HttpServlet
{
  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
  {
    // Passing false avoids creating a session just to log out.
    final NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session != null)
    {
      // @see javax.servlet.http.HttpSession.invalidate()
      try
      {
        // invalidate old session
        session.setAttribute("isManualLogout", true);
        // A session that was already invalidated throws IllegalStateException. It is ignored, so
        // the redirect still happens.
        session.invalidate();
      } 
      catch (IllegalStateException e) 
      {
        // session was already invalidated...
      }
    }
    // Sent whether or not a session existed.
    resp.sendRedirect("/login");
  }
}
