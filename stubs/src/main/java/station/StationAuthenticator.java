/* Stand-in for the host station framework that loads this module. */
package station;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.authn.ScramServerCallback;
import com.tridium.nre.auth.ScramServer;
import com.tridium.session.SessionManager;
import com.tridium.web.servlets.LoginSupport;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.authn.BHttpHeaderCallbackHandler;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.authentication.SessionAuthentication;

/**
 * The station's authenticator. Login pages and their resources pass; a request on a logged-in
 * session gets its context and passes; any other request is sent to the login page. It drives
 * the web module's SCRAM handlers: the session's login form handler at /j_security_check, and a
 * header handler for "Authorization: HELLO" and "SCRAM" requests. Single sign-on ends at /sso/,
 * as a failed login.
 */
public final class StationAuthenticator
  implements Filter
{
  public StationAuthenticator(Properties settings)
  {
    this.settings = settings;
  }

  @Override
  public void init(FilterConfig config)
  {
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    String path = req.getRequestURI();
    String authorization = req.getHeader("Authorization");

    if (path.equals("/j_security_check"))
    {
      formLogin(req, resp);
    }
    else if (path.startsWith("/sso/"))
    {
      // the single sign-on schemes' target: there is no identity provider, so the sign-on fails
      fail(req, resp);
    }
    else if (authorization != null && (authorization.startsWith("HELLO ") || authorization.startsWith("SCRAM "))
      && !headerLogin(req, resp, authorization.startsWith("HELLO ")))
    {
      // answered: the handshake goes on or failed
    }
    else if (LoginSupport.hasAuthenticatedSession(req))
    {
      pass(req, resp, chain);
    }
    else if (OPEN.contains(path) || path.startsWith("/login/"))
    {
      chain.doFilter(req, resp);
    }
    else
    {
      String query = req.getQueryString();
      WebSessionUtil.getSession(req).setAttribute(LoginSupport.ORIGIN_URI_ATTR, query == null ? path : path + "?" + query);
      resp.sendRedirect("/login");
    }
  }

  /**
   * Continue as the session's user, in the request's language.
   */
  private void pass(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
    throws IOException, ServletException
  {
    BUser user = userOf(WebSessionUtil.getSession(req));
    req.setAttribute("niagara.context", new BasicContext(user, new BasicContext(null, req.getLocale().toLanguageTag())));
    chain.doFilter(req, resp);
  }

  /**
   * The session's logged-in user.
   */
  private static BUser userOf(NiagaraWebSession session)
  {
    SessionAuthentication auth = session.getAttribute(SessionAuthentication.__J_AUTHENTICATED);
    return userService().getUser(auth.getUserIdentity().getUserPrincipal().getName());
  }

  private void formLogin(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
    if (session != null && session.getAttribute("passwordExpires") != null)
    {
      answerExpiry(req, resp, session);
      return;
    }
    if (session != null && session.getAttribute("forceReset") != null)
    {
      resetPassword(req, resp, session);
      return;
    }
    BWebCallbackHandler handler = session == null ? null : session.getAttribute("currentForm");
    if (handler == null)
    {
      resp.sendRedirect("/login");
      return;
    }
    int result;
    try
    {
      result = handler.handleRequest(req, resp);
    }
    catch (AuthenticationException e)
    {
      fail(req, resp);
      return;
    }
    if (result == 3)
      resp.sendRedirect("/login");
    else if (result == 0 && login(req, handler))
      resp.sendRedirect(originOf(req));
    else if (result == 0)
      fail(req, resp);
  }

  /**
   * The answer to the password-expiry notice: go on to the origin, or change the password now.
   */
  private void answerExpiry(HttpServletRequest req, HttpServletResponse resp, NiagaraWebSession session)
    throws IOException
  {
    session.removeAttribute("passwordExpires");
    if (!Boolean.TRUE.equals(session.getAttribute("networkUser")) && "true".equals(req.getParameter("changePassword")))
    {
      session.setAttribute("forceReset", Boolean.TRUE);
      resp.sendRedirect("/login");
      return;
    }
    session.removeAttribute("networkUser");
    resp.sendRedirect(originOf(req));
  }

  /**
   * The reset form's post. A valid new password replaces the user's password in the running
   * station and ends the forced reset; otherwise the reason goes back to the login page.
   */
  private void resetPassword(HttpServletRequest req, HttpServletResponse resp, NiagaraWebSession session)
    throws IOException
  {
    BUser user = userOf(session);
    BAuthenticationScheme scheme = userService().getAuthenticationSchemeForUser(user.getUsername());
    String password = req.getParameter("newPassword");
    String error = password == null || !password.equals(req.getParameter("confirmPassword")) ? "The passwords do not match."
      : weakness(password, ((BPasswordAuthenticationScheme)scheme).getGlobalPasswordConfiguration().getPasswordStrength(), req.getLocale());
    if (error != null)
    {
      session.setAttribute("resetError", error);
      resp.sendRedirect("/login");
      return;
    }
    userService().addUser(new BUser(user.getUsername(), password, user.getPermissions(), user.getHomePage()), scheme.getName());
    // The flags leave only the in-memory settings, because the settings file is read once at start
    // and never rewritten. After a restart, this user's next login brings back the forced reset
    // and the expiry notice.
    settings.remove("user." + user.getUsername() + ".forceReset");
    settings.remove("user." + user.getUsername() + ".passwordExpiresInDays");
    session.removeAttribute("forceReset");
    resp.sendRedirect(originOf(req));
  }

  /**
   * Null when the password meets the strength rules, else the first rule it fails.
   */
  private static String weakness(String password, BPasswordStrength strength, Locale locale)
  {
    int[] minimums = { strength.getMinimumLength(), strength.getMinimumDigits(), strength.getMinimumLowerCase(),
                       strength.getMinimumUpperCase(), strength.getMinimumSpecial() };
    String[] rules = { "notLongEnough", "notEnoughDigits", "notEnoughLowerCase", "notEnoughUpperCase", "notEnoughSpecial" };
    String[] patterns = { "(?s).", "[0-9]", "[a-z]", "[A-Z]", "[^A-Za-z0-9]" };
    Lexicon lex = Lexicon.make("baja", locale);
    for (int i = 0; i < rules.length; i++)
    {
      if (Pattern.compile(patterns[i]).matcher(password).results().count() < minimums[i])
        return lex.get("user.password.notStrong") + " " + lex.getText("user.password." + rules[i], new Object[] { minimums[i] });
    }
    return null;
  }

  /**
   * Returns true when the handshake is complete and the request goes on as its session allows.
   */
  private boolean headerLogin(HttpServletRequest req, HttpServletResponse resp, boolean hello)
    throws IOException, ServletException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    BHttpHeaderCallbackHandler handler = hello ? null : session.getAttribute(HEADER_HANDLER_ATTR);
    if (hello)
    {
      handler = (BHttpHeaderCallbackHandler)authenticationService().getDefaultSchemeWithAgent(BHttpHeaderCallbackHandler.class)
        .getAgentOn(BHttpHeaderCallbackHandler.class);
      session.setAttribute(HEADER_HANDLER_ATTR, handler);
    }
    int result = handler == null ? 3 : handler.handleRequest(req, resp);
    if (result == 1)
      return false;
    session.removeAttribute(HEADER_HANDLER_ATTR);
    if (result == 0 && login(req, handler))
    {
      resp.setHeader("Authentication-Info", handler.getAuthInfoParameters().entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ")));
      return true;
    }
    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return false;
  }

  /**
   * Log the session in as the handler's user when its SCRAM proof was verified.
   */
  private boolean login(HttpServletRequest req, CallbackHandler handler)
    throws IOException
  {
    ScramServerCallback callback = new ScramServerCallback();
    try
    {
      handler.handle(new Callback[] { callback });
    }
    catch (UnsupportedCallbackException e)
    {
      throw new IOException(e);
    }
    ScramServer server = callback.getServer();
    BUser user = userService().getUser(callback.getUsername());
    if (server == null || !server.isVerified() || user == null || !user.getUsername().equals(server.getUsername()))
      return false;

    NiagaraWebSession session = LoginSupport.recreateSession(req, user.getUsername(), null);
    Principal principal = user::getUsername;
    Subject subject = new Subject();
    subject.getPrincipals().add(principal);
    session.setAttribute(SessionAuthentication.__J_AUTHENTICATED,
      new SessionAuthentication("SCRAM", new DefaultUserIdentity(subject, principal, new String[0]), null));
    String superId = UUID.randomUUID().toString();
    session.setSuperId(superId);
    SessionManager.registerAuthenticatedSubject(superId, subject);

    String prefix = "user." + user.getUsername() + ".";
    if (Boolean.parseBoolean(settings.getProperty(prefix + "forceReset")))
      session.setAttribute("forceReset", Boolean.TRUE);
    String expiresInDays = settings.getProperty(prefix + "passwordExpiresInDays");
    if (expiresInDays != null)
    {
      // Each login restarts the expiry from the current time plus the configured days. The notice
      // therefore returns on every login while the setting remains.
      session.setAttribute("passwordExpires", System.currentTimeMillis() + Long.parseLong(expiresInDays) * 86_400_000L);
      session.setAttribute("networkUser", Boolean.parseBoolean(settings.getProperty(prefix + "networkUser")));
    }
    return true;
  }

  private void fail(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req);
    session.removeAttribute("currentForm");
    session.setAttribute(LoginSupport.LOGIN_FAILURE_CAUSE_ATTR, LoginFailureCause.GENERIC);
    resp.sendRedirect("/login?auth=fail");
  }

  private static String originOf(HttpServletRequest req)
  {
    String origin = WebSessionUtil.getSession(req).getAttribute(LoginSupport.ORIGIN_URI_ATTR);
    return origin == null || LoginSupport.loginURIs.contains(origin) ? "/" : origin;
  }

  private static BUserService userService()
  {
    return (BUserService)Sys.getService(BUserService.TYPE);
  }

  private static BAuthenticationService authenticationService()
  {
    return (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
  }

  private static final String HEADER_HANDLER_ATTR = "station.httpHeaderHandler";
  private static final List<String> OPEN = Arrays.asList(
    "/login", "/prelogin", "/logout", "/j_security_check", "/favicon.ico", "/robots.txt", "/sessionTimeout");

  private final Properties settings;
}
