package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A login servlet for handling baja logins.<br>
 * Handles login requests via GET and POST, redirecting authenticated users
 * back to '/' and performing SSO redirects where configured.
 * 
 * 
 */
public final class LoginServlet 
  extends UnauthenticatedServlet
{
  /**
   * On GET:<br>
   * For already authenticated users, redirect to '/'.
   * Without a username, if auto-sso is disabled or the originURI is a login URI,
   * redirect to the prelogin page.
   * If auth has not failed, auto-sso is enabled, the originURI is not a login URI
   * and there is no username (or the username cookie is not set to be ignored),
   * perform sso redirect using the single sso-type auth scheme.
   * Otherwise try an sso redirect from the sso cookie, then show the login page
   * for a known username, or redirect to the prelogin page.
   * <br>
   * On POST: perform sso login using scheme from post parameter.
   */
  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException
  {
    // A logged-in user never sees the login page.
    if (LoginSupport.hasAuthenticatedSession(request))
    {
      response.sendRedirect("/");
      return;
    }

    // Cookies are copied into the session first, so the username read below can come from them.
    LoginSupport.handleUsernameCookie(request, response);
    LoginSupport.handleSchemeCookie(request, response);

    String username = WebSessionUtil.getSession(request).getAttribute(LoginSupport.USERNAME_ATTR);

    final BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    final boolean autoSSO = service.getSsoConfiguration().getAutoAttemptSingleSignOn();
    final String originURI = WebSessionUtil.getSession(request).getAttribute(LoginSupport.ORIGIN_URI_ATTR);
    final boolean loginUri = LoginSupport.isLoginURI(originURI);
    final boolean ignoreAutoSSO = service.getSsoConfiguration().getIgnoreAutoSSOIfUserCookiePresent();
    boolean failedAuth = false;
    String query = request.getQueryString();
    // This is a substring test, so any query containing "auth=fail" counts as a failed attempt.
    if (query != null && query.contains("auth=fail")) failedAuth = true;

    //Make sure we always have a username.
    if (username == null && (!autoSSO || loginUri)) 
    {
      // The query is forwarded unchanged, so a failure marker reaches the prelogin page.
      response.sendRedirect("/prelogin"+(query != null ? ('?'+query) : ""));
      return;
    }

    // A known username skips auto SSO only when ignoreAutoSSO is set. After a failed attempt, auto
    // SSO is never retried.
    if (!failedAuth && autoSSO && !loginUri && (username == null || !ignoreAutoSSO))
    {
      // Check we only have one SSO scheme configured
      final Object[] ssoSchemes =  service.getSupportedSchemes().stream().
        filter(scheme -> scheme instanceof BSSOAuthenticationScheme).toArray();

      // With zero SSO schemes, or more than one, it is unclear which to use, so the request is
      // refused.
      if (ssoSchemes.length != 1)
      {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Server configuration error. AutoSSO only permitted with one SSO scheme.");
        return;
      }

      // The scheme is stored in the session before redirecting, so it is available when the SSO
      // login returns.
      WebSessionUtil.getSession(request).setAttribute(LoginSupport.SSO_SCHEME_ATTR, ssoSchemes[0]);
      response.sendRedirect(((BSSOAuthenticationScheme)ssoSchemes[0]).getLoginRedirectURL());
      return;
    }

    // A true result means a redirect was already sent.
    if (LoginSupport.handleSSOCookie(request, response)) return;

    if (username != null)
    {
      response.setContentType("text/html; charset=utf-8");
      BLoginTemplate.getLoginTemplate().write(request, response);
      // if we made it to a login page, clear the SSO scheme and failure cause
      LoginSupport.cleanupSession(request);
    }
    else response.sendRedirect("/prelogin"+(failedAuth ? "?auth=fail" : ""));
  }
  
  /**
   * @see com.tridium.web.servlets.LoginServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException
  {
    // If there is no ssoLogin parameter, nothing is written to the response.
    LoginSupport.handleSSOPost(request, response);
  }
}
