package com.tridium.web.session;

import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * WebSessionUtil is a static utility class for retrieving a web session.
 *
 */
public final class WebSessionUtil
{
// region Constants
  public static final String WEB_SESSION_ATTR = "javax.baja.web.niagaraWebSession";
// endregion

  private WebSessionUtil()
  {
  }

// region Session Management
  /**
   * Get the session from a request; if no session, create a new one.
   */
  public static NiagaraWebSession getSession(HttpServletRequest request)
  {
    return getSession(request, true);
  }

  /**
   * Return a session for a request.
   *
   * When the request has no bound session but carries a new session id attribute
   * or a requested session id, the session handlers are searched for a matching
   * valid session, which is then bound to the current request.
   */
  public static NiagaraWebSession getSession(HttpServletRequest request, boolean createSession)
  {
    // Recovery of a lost session binding is tried only for Jetty requests; any other request goes
    // straight to getSession below.
    if (request instanceof Request)
    {
      Request jettyRequest = (Request) request;
      // This attribute is checked before the requested session id, so when both are present and no
      // session is bound, only the attribute is used.
      String requestSessionAttribute = (String) request.getAttribute("org.eclipse.jetty.server.newSessionId");
      // The requested id is cut at its last dot before lookup, for example "abc123.node0" becomes
      // "abc123".
      String requestedSessionId = getId(request.getRequestedSessionId());
      HttpSession requestSession = request.getSession(false);
      Session matchingSession;

      if ((requestSessionAttribute != null) && (requestSession == null))
      {
        // request session attribute exists, but no request session; resolve request session using the
        // request session attribute
        matchingSession = findSession(
          requestSessionAttribute,
          jettyRequest.getSessionHandler(),
          jettyRequest.getSessionHandler().getSessionIdManager().getSessionHandlers());

        boolean sessionStillValid = matchingSession != null && matchingSession.isValid();
        if (sessionStillValid)
        {
          LOGGER.fine(() -> String.format(
            "[%s] Request session did not match request session attribute, re-using session from attribute: id = %s",
            request.getRequestURI(),
            requestSessionAttribute));
          // Binding the found session here makes the getSession call below return it instead of
          // creating a new one.
          jettyRequest.setSession(matchingSession);
        }
        else
        {
          LOGGER.fine(() -> String.format(
            "[%s] Request session did not match request session attribute, clearing session attribute: id = %s",
            request.getRequestURI(),
            requestSessionAttribute));
          // Clearing the stale id stops later lookups in this request from resolving it again.
          jettyRequest.setAttribute("org.eclipse.jetty.server.newSessionId", null);
        }
      }
      else if ((requestedSessionId != null) && (requestSession == null))
      {
        // request session cookie id exists, but no request session; resolve request session using the
        // request session cookie id
        matchingSession = findSession(
          requestedSessionId,
          jettyRequest.getSessionHandler(),
          jettyRequest.getSessionHandler().getSessionIdManager().getSessionHandlers());

        boolean sessionStillValid = matchingSession != null && matchingSession.isValid();
        if (sessionStillValid)
        {
          LOGGER.fine(() -> String.format(
            "[%s] Request session did not match requested session id, re-using session from requested session id: id = %s",
            request.getRequestURI(),
            requestedSessionId));
          jettyRequest.setSession(matchingSession);
        }
        else
        {
          LOGGER.fine(() -> String.format(
            "[%s] Request session did not match requested session id, clearing requested session id: id = %s",
            request.getRequestURI(),
            requestedSessionId));
          // With the requested id cleared and createSession true, the getSession call below
          // creates a fresh session.
          jettyRequest.setRequestedSessionId(null);
        }
      }
    }

    // With createSession false and nothing bound, this yields null.
    HttpSession session = request.getSession(createSession);
    return getSession(session);
  }

  /**
   * Return the NiagaraWebSession.
   */
  public static NiagaraWebSession getSession(HttpSession session)
  {
    if (session != null)
    {
      NiagaraWebSession niagaraWebSession = (NiagaraWebSession)session.getAttribute(WEB_SESSION_ATTR);

      // Every HttpSession must carry a NiagaraWebSession under WEB_SESSION_ATTR; a missing one is
      // an error, while a null session gives null.
      if (niagaraWebSession == null)
        throw new IllegalStateException("HttpSession has no NiagaraWebSession");

      return niagaraWebSession;
    }

    return null;
  }

  private static String getId(String extendedId)
  {
    if (extendedId == null)
      return null;

    // strip everything from the last dot onwards
    int dot = extendedId.lastIndexOf('.');
    // A dot at index 0, or no dot at all, leaves the id unchanged, for example ".x" stays ".x".
    return (dot > 0 ? extendedId.substring(0, dot) : extendedId);
  }

  /**
   * Find a session with the given id, first in the request's session handler,
   * then in the other session handlers.
   */
  private static Session findSession(
    String requestedSessionId,
    SessionHandler requestSessionHandler,
    Set<SessionHandler> otherSessionHandlers)
  {
    // The request's own handler is searched first and wins over any other handler.
    Session requestedSession = requestSessionHandler.getSession(requestedSessionId);
    if (requestedSession != null)
    {
      return requestedSession;
    }

    for (SessionHandler sessionHandler : otherSessionHandlers)
    {
      // An exception from one handler is swallowed so the remaining handlers are still searched;
      // the loop stops at the first match and the method returns null if none matches.
      try
      {
        requestedSession = sessionHandler.getSession(requestedSessionId);
        if (requestedSession != null)
        {
          break;
        }
      }
      catch (Exception e)
      {
        // ignore
      }
    }

    return requestedSession;
  }
//endregion

  /**
   * Logger for web session messages.
   */
  private static final Logger LOGGER = Logger.getLogger(WebSessionUtil.class.getName());
}
