package com.tridium.web.servlets;

import com.tridium.session.NiagaraSession;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles requests for remaining session time and can also reset the session timer if requested.
 */
public class SessionTimeoutServlet extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // -1 is reported when no Niagara session is available.
    long timeout = -1;
    // get the session.
    NiagaraSession niagaraSession = WebSessionUtil.getSession(req);
    if (niagaraSession != null)
    {
      // Reading the remaining time does not reset the timer; only POST does that.
      timeout = niagaraSession.getSessionTimeRemaining();
    }
    else
    {
      // send error back as this is not a Niagara session
      sendError(resp, "Invalid session: Not a Niagara session");
    }
    // send resulting info back on a PrintWriter.
    resp.setContentType("text/plain");
    resp.getWriter().print(timeout);    
  }
  
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    long timeout = -1;
    // get the session, but do not create one if one does not exist.
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    // if the session is present and is a Niagara Session.
    if (session instanceof NiagaraSession)
    {
      long offsetL = 0;
      // A missing or unparsable "offset" falls back to 0.
      String offset = req.getParameter("offset");
      if (offset != null)
      {
        try
        {
          offsetL = Long.parseLong(offset);
        }
        catch (NumberFormatException e) {}
      }
      // reset the session countdown.
      // The timer is reset before reading the remaining time, so the response reflects the new
      // countdown.
      session.resetSessionTimeout(offsetL);
      timeout = session.getSessionTimeRemaining();
    }
    else
    {
      // send error back as this is not a Niagara session
      sendError(resp, "Invalid session: Not a Niagara session");
    }
    // send resulting info back on a PrintWriter.
    resp.setContentType("text/plain");
    resp.getWriter().print(timeout);
  }
  
  private void sendError(HttpServletResponse resp, String error) throws IOException
  {
    // logs the message
    log(error);
    // sends back an error
    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
  }
}
