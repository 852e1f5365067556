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
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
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
 * header handler for "Authorization: HELLO" and "SCRAM" requests.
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
    else if (authorization != null && (authorization.startsWith("HELLO ") || authorization.startsWith("SCRAM ")))
    {
      if (headerLogin(req, resp, authorization.startsWith("HELLO ")))
        pass(req, resp, chain);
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
    SessionAuthentication auth = WebSessionUtil.getSession(req).getAttribute(SessionAuthentication.__J_AUTHENTICATED);
    BUser user = userService().getUser(auth.getUserIdentity().getUserPrincipal().getName());
    req.setAttribute("niagara.context", new BasicContext(user, new BasicContext(null, req.getLocale().toLanguageTag())));
    chain.doFilter(req, resp);
  }

  private void formLogin(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
  {
    NiagaraWebSession session = WebSessionUtil.getSession(req, false);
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
   * Returns true when the login is complete and the request goes on to its page.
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
