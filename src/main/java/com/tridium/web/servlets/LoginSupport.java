package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.authn.LoginFailureCause;
import com.tridium.web.CookieUtil;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.web.PersistentSessionAttribute;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Authentication;

/**
 * Shared helpers for the login servlets.
 * 
 * 
 */
public class LoginSupport
{
  /**
   * Returns true when a redirect was sent. Returns false only when there is no ssoLogin parameter,
   * in which case the response is untouched.
   */
  static boolean handleSSOPost(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException
  {
    final Lexicon lex = Lexicon.make("web");
    final String ssoSchemeName = request.getParameter(SSO_LOGIN_ATTR);
    //Check if we have a non-null ssoLogin param - if not, return as not a sso login.
    if (ssoSchemeName != null)
    {
      final BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      final BAuthenticationScheme ssoScheme = service.getSupportedSchemes().stream().filter(s -> s.getName().equals(ssoSchemeName)).findFirst().orElse(null);
      final BSSOConfiguration ssoConfiguration = service.getSsoConfiguration();

      if (ssoScheme != null && ssoScheme instanceof BSSOAuthenticationScheme)
      {
        final String autoSSOCookieName = "niagara_sso_scheme";

        final String ssoRememberOption = request.getParameter("ssoRememberOption");
        // Only the exact value "true" sets the remember cookie.
        if (ssoRememberOption != null && ssoRememberOption.equals("true"))
        {
          final Cookie cookie = CookieUtil.createCookie(autoSSOCookieName, ssoSchemeName, CookieUtil.COOKIE_AGE);
          cookie.setDomain(ssoConfiguration.getRememberMyChoiceDomain());
          response.addCookie(cookie);
        }
        else
        {
          //If the autoSSOCookie is present but the user doesn't select rememberOption - delete it
          if (CookieUtil.getCookieFromName(request, autoSSOCookieName) != null)
          {
            // Max age 0 deletes the cookie. The domain must match the one used when it was set.
            Cookie cookie = CookieUtil.createCookie(autoSSOCookieName, "", 0);
            cookie.setDomain(ssoConfiguration.getRememberMyChoiceDomain());
            response.addCookie(cookie);
          }
        }
        // Stored before redirecting, so the SSO return leg knows which scheme began the login.
        WebSessionUtil.getSession(request).setAttribute(SSO_SCHEME_ATTR, ssoScheme);
        response.sendRedirect(((BSSOAuthenticationScheme)ssoScheme).getLoginRedirectURL());
        return true;
      }
      else 
      {
        // An unknown name, or a scheme that is not SSO, records a generic failure and restarts at
        // prelogin.
        log.warning(lex.get("login.failed.invalidAuthnScheme"));
        WebSessionUtil.getSession(request).setAttribute(LOGIN_FAILURE_CAUSE_ATTR, LoginFailureCause.GENERIC);
        response.sendRedirect("/prelogin");
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns true when a redirect was sent, and false when the caller should go on rendering.
   */
  static boolean handleSSOCookie(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException
  {
    final String query = request.getQueryString();
    //If we have an auto SSO cookie - and not a failed auth post, try redirect.
    final Cookie ssoCookie = CookieUtil.getCookieFromName(request, "niagara_sso_scheme");
    // Skipped after a failed attempt, so a failing SSO scheme does not redirect in a loop.
    if (ssoCookie != null && (query == null || !query.contains("auth=fail")))
    {
      final BAuthenticationService service = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
      try
      {
        final BAuthenticationScheme ssoScheme = service.getAuthenticationScheme(ssoCookie.getValue());
        if (ssoScheme != null && ssoScheme instanceof BSSOAuthenticationScheme)
        {
          final String originURI = WebSessionUtil.getSession(request).getAttribute(ORIGIN_URI_ATTR);
          // A null origin also counts as a login URI, so it returns false here.
          if (LoginSupport.isLoginURI(originURI)) return false; //exit here if we are on login page to avoid redirect loop
          WebSessionUtil.getSession(request).setAttribute(SSO_SCHEME_ATTR, ssoScheme);
          response.sendRedirect(((BSSOAuthenticationScheme) ssoScheme).getLoginRedirectURL());
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (AuthenticationException e) // this is thrown by getAuthenticationScheme in the case where the scheme doesn't exist
      {
        // Reached when the cookie names a scheme that no longer exists. The failure page depends
        // on whether a username is known.
        WebSessionUtil.getSession(request).setAttribute(LOGIN_FAILURE_CAUSE_ATTR, 
            LoginFailureCause.INVALID_SSO_SCHEME);
        final String username = WebSessionUtil.getSession(request).getAttribute(USERNAME_ATTR);
        if (username != null)
        {
          response.sendRedirect("/login?auth=fail"); 
        }
        else
        {
          response.sendRedirect("/prelogin?auth=fail");
        }
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Check whether the URI is a login URI.
   * @param uri the URI (relative URIs are assumed)
   * @return true if the URI is null or a login URI, false if not.
   * 
   */
  static boolean isLoginURI(final String uri)
  {
    // Exact match only, so "/login/" or "/login?x" is not a login URI.
    return uri == null || loginURIs.contains(uri);
  }

  /**
   * Remove the SSO scheme and login failure cause from the session.
   * @param request the active request
   * 
   */
  static void cleanupSession(final HttpServletRequest request)
  {
    //we're at log in by this point, clean up session
    WebSessionUtil.getSession(request).removeAttribute(SSO_SCHEME_ATTR);
    WebSessionUtil.getSession(request).removeAttribute(LOGIN_FAILURE_CAUSE_ATTR);
  }

  /**
   * Invalidate the current session and create a new one, carrying over the
   * username, origin URI and persistent session attributes.
   * 
   * @param request the current request
   * @param username the username to set, or null to keep the old session's
   * @param originUri the origin URI to set, or null to keep the old session's
   * @return a new NiagaraWebSession
   */
  public static NiagaraWebSession recreateSession(final HttpServletRequest request, String username, String originUri)
  {
    NiagaraWebSession session = WebSessionUtil.getSession(request);
    
    if (username == null)
    {
      username = session.getAttribute("username");
    }
    
    if (originUri == null)
    {
      originUri = session.getAttribute("originURI");
    }
    
    // grab persistent session attributes from the old session
    Map<String, PersistentSessionAttribute> persistentAttributes = new HashMap<>();
    // Collected before invalidate, because the old session's attributes are gone afterwards.
    for (String attributeKey : session.getAttributeKeys())
    {
      Object attribute = session.getAttribute(attributeKey);
      if (attribute instanceof PersistentSessionAttribute)
      {
        persistentAttributes.put(attributeKey, (PersistentSessionAttribute)attribute);
      }
    }
    
    session.invalidate();
    // After invalidate, this returns a fresh session for the same request.
    session = WebSessionUtil.getSession(request);
    // The value is null when neither the argument nor the old session supplied one.
    session.setAttribute("originURI", originUri);
    session.setAttribute("username", username);

    // repopulate this session with persistent attributes from the old session
    for (Map.Entry<String, PersistentSessionAttribute> entry : persistentAttributes.entrySet())
    {
      session.setAttribute(entry.getKey(), entry.getValue());
    }

    return session;
  }

  /**
   * Acts only when the session has no username. The cookie value is copied into the session even
   * when remembering is off; the cookie is then cleared with max age 0 and an empty value.
   */
  public static void handleUsernameCookie(final HttpServletRequest request, final HttpServletResponse response)
  {
    if (WebSessionUtil.getSession(request).getAttribute(USERNAME_ATTR) == null)
    {
      final String userCookieName = "niagara_userid";
      final Cookie cookie = CookieUtil.getCookieFromName(request, userCookieName);
      if (cookie != null)
      {
        WebSessionUtil.getSession(request).setAttribute(USERNAME_ATTR, cookie.getValue());
        final BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);
        if (!webService.getRememberUserIdCookie())
        {
          cookie.setMaxAge(0);
          cookie.setValue("");
        }
        else
        {
          cookie.setMaxAge(CookieUtil.COOKIE_AGE);
          cookie.setHttpOnly(true);
          cookie.setSecure(request.isSecure());
        }

        // encode the cookie
        response.addCookie(CookieUtil.encodeCookie(cookie));
      }
    }
  }
  
  /**
   * Acts only in strict authentication mode when no scheme is chosen yet. Retention follows the
   * same remember-user-id setting as the username cookie.
   */
  public static void handleSchemeCookie(final HttpServletRequest request, final HttpServletResponse response)
  {
    final BAuthenticationService authnService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    // check if this station is in strict authentication mode
    if (authnService.getStrictAuthentication() && WebSessionUtil.getSession(request).getAttribute(SCHEME_ATTR) == null)
    {
      final Cookie cookie = CookieUtil.getCookieFromName(request, "niagara_auth_scheme");
      if (cookie != null)
      {
        WebSessionUtil.getSession(request).setAttribute(SCHEME_ATTR, cookie.getValue());      
        final BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);
        if (!webService.getRememberUserIdCookie())
        {
          cookie.setMaxAge(0);
          cookie.setValue("");
        }
        else
        {
          cookie.setMaxAge(CookieUtil.COOKIE_AGE);
          cookie.setHttpOnly(true);
          cookie.setSecure(request.isSecure());
        }

        response.addCookie(cookie);
      }
    }
  }

  public static boolean hasAuthenticatedSession(final HttpServletRequest request)
  {
    // Passing false means no session is created just to check.
    final NiagaraWebSession session = WebSessionUtil.getSession(request, false);
    // a session with a pending password reset or expiry
    // may have a valid Jetty userIdentity but is not
    // treated as authenticated
    if (session == null 
        || session.getAttribute("forceReset") != null
        || session.getAttribute("passwordExpires") != null)
    {
      return false;
    }
    
    // Only the presence of the identity attribute is tested.
    final Authentication authentication = (Authentication)
      session.getAttribute("org.eclipse.jetty.security.UserIdentity");
    
    return authentication != null;
  }

  /**
   * Falls back to the default web-login scheme when no name is stored, the name is unknown, or the
   * scheme has no BILoginHTMLForm agent.
   */
  public static BAuthenticationScheme getSelectedAuthenticationScheme(final NiagaraWebSession session)
  {
    final BAuthenticationService authnService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    BAuthenticationScheme scheme = null;
    
    // try to get the user's authentication scheme choice
    final String schemeName = session.getAttribute(LoginSupport.SCHEME_ATTR);
    if (schemeName != null)
    {
      // try to load the scheme by name
      try
      {
        scheme = authnService.getAuthenticationScheme(schemeName);
        
        // A null scheme throws here and lands in the catch, which gives the same fallback.
        if (scheme.getAgentOn(BILoginHTMLForm.class) == null)
        {
          // this scheme does not support a web authentication agent
          scheme = null;
          log.warning(String.format("Requested authentication scheme name <%s> does not support web login. Falling back to default.", 
              schemeName));
        }
      }
      catch(Exception e)
      {
        log.warning(String.format("Requested authentication scheme name <%s> not found. Falling back to default.",  
            schemeName));
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.FINE, "Caused by:", e);
        }
      }
    }
    else
    {
      log.fine("Authentication scheme name not provided. Using default.");
    }
    
    // if the user had not selected a scheme, 
    // or if the selected scheme was invalid
    // use the default scheme
    if (scheme == null)
    {
      scheme = authnService.getDefaultSchemeWithAgent(BILoginHTMLForm.class);
      log.fine("Authenticating with default authentication scheme: " + scheme.getName());
    }
    
    return scheme;
  }
  
  static Logger log = Logger.getLogger("web.login");

  public static final String ORIGIN_URI_ATTR = "originURI";
  public static final String SSO_SCHEME_ATTR = "ssoScheme";
  public static final String SSO_LOGIN_ATTR = "ssoLogin";
  public static final String USERNAME_ATTR = "username";
  public static final String SCHEME_ATTR = "selectedScheme";
  public static final String LOGIN_FAILURE_CAUSE_ATTR = "loginFailureCause";
  /**
   * Exact paths treated as login pages by isLoginURI.
   */
  public static final Set<String> loginURIs = new HashSet<>();

  static
  {
    loginURIs.add("/login");
    loginURIs.add("/prelogin");
  }
}
