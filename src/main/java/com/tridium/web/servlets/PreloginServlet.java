/*
 * Runs the first step of a two-step login. GET shows a page that collects the username, and POST
 * stores it and redirects to /login. GET redirects instead of rendering in four cases: an already
 * authenticated session, a clear=true query, a username already in the session, or a handled SSO
 * cookie. Otherwise it writes the login template and cleans up the session. POST gives SSO a
 * chance first. It then follows the web service's remember-user-id setting and the authentication
 * service's strict mode to decide which cookies to set or delete. Finally it recreates any
 * existing session with the username.
 */
package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.web.CookieUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PreloginServlet generates login HTML that is sent to the client.
 * <p>
 * After the HTML has been sent, the session is cleaned up.
 */
public final class PreloginServlet extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Authenticated users are sent to the root rather than shown the login page.
    if (LoginSupport.hasAuthenticatedSession(request))
    {
      response.sendRedirect("/");
      return;
    }

    LoginSupport.handleUsernameCookie(request, response);
    LoginSupport.handleSchemeCookie(request, response);
    NiagaraWebSession session = WebSessionUtil.getSession(request);

    //Request to clear session sent from prelogin page.
    String query = request.getQueryString();
    if (query != null)
    {
      // This is a substring match, so "x=1&clear=true" triggers it anywhere in the query.
      if (query.contains("clear=true"))
      {
        WebSessionUtil.getSession(request).removeAttribute("username");
        // An empty value with age 0 expires the cookie on the client.
        response.addCookie(CookieUtil.createCookie("niagara_userid", "", 0));
        WebSessionUtil.getSession(request).removeAttribute("selectedScheme");
        response.addCookie(CookieUtil.createCookie("niagara_auth_scheme", "", 0));
        // Redirecting back drops the clear query, so the next GET renders normally.
        response.sendRedirect("/prelogin");
        return;
      }
    }

    //Check if session already created and username has been provided and redirect to login
    String username = session.getAttribute("username");
    // A username in the session means the POST step already ran, so the user goes straight to the
    // second step.
    if (username != null)
    {
      response.sendRedirect("/login");
      return;
    }

    // When the SSO helper reports it handled the request, nothing more is written.
    if (LoginSupport.handleSSOCookie(request, response)) return;

    response.setContentType("text/html; charset=utf-8");
    BLoginTemplate.getLoginTemplate().write(request, response);

    // Done only after the page is written, as the class comment describes.
    LoginSupport.cleanupSession(request);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    //Redirect if this is our SSO request
    if (LoginSupport.handleSSOPost(request, response)) return;

    //Save username to session
    String username = request.getParameter("j_username");
    // A missing or empty username skips all cookie and session work but still redirects to /login.
    if (username != null && !username.isEmpty())
    {
      BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
      BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);

      String authScheme = null;
      // Outside strict authentication the scheme stays null, so no scheme cookie is written.
      if (authnService.getStrictAuthentication())
      {
        authScheme = request.getParameter("scheme");
      }
      //Rememberme cookie
      if (webService.getRememberUserIdCookie())
      {
        response.addCookie(CookieUtil.createCookie("niagara_userid", username, CookieUtil.COOKIE_AGE));
        if (authScheme != null)
        {
          response.addCookie(CookieUtil.createCookie("niagara_auth_scheme", authScheme, CookieUtil.COOKIE_AGE));
        }
      }
      else
      {
        //Delete existing cookie
        if (CookieUtil.getCookieFromName(request, "niagara_userid") != null)
          response.addCookie(CookieUtil.createCookie("niagara_userid", "", 0));
        // Each cookie is only expired if the request actually carried it.
        if (CookieUtil.getCookieFromName(request, "niagara_auth_scheme") != null)
          response.addCookie(CookieUtil.createCookie("niagara_auth_scheme", "", 0));
      }

      // Prevent Session Fixation. Recreate an existing session with the user name.
      if (WebSessionUtil.getSession(request, false) != null)
        LoginSupport.recreateSession(request, username, null);
    }

    // Every POST not taken by SSO ends here, whether or not a username was given.
    response.sendRedirect("/login");
  }
}
