/*
 * Stands in for a servlet container's request so servlet code can run without one. setRequestURI
 * fills the path, the query string and the parameters, and callers fill the headers and attributes
 * through their setters. A session is made on first demand. The other accessors return fixed
 * localhost values, or throw UnsupportedOperationException for login, async, multipart and
 * upgrade.
 */
package com.tridium.web.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * An in-memory GET request with no body, on http://localhost.
 */
public class StubHttpServletRequest
  implements HttpServletRequest
{
  public void setRequestURI(URI uri)
  {
    // An absent or empty path becomes "/", so getRequestURL and getPathInfo always have a path.
    // The path and query are kept still percent-encoded, as the servlet API returns them.
    requestURI = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    queryString = uri.getRawQuery();
    // Clearing first makes a second call replace the earlier parameters rather than merge with
    // them.
    parameters.clear();
    if (queryString == null) return;
    // Each pair is split at its first "=" only, so "a=b=c" gives a -> "b=c", and "flag" with no
    // "=" gives flag -> "". putIfAbsent keeps only the first of repeated names: "x=1&x=2" gives
    // getParameterValues("x") = ["1"]. URLDecoder also turns "+" into a space.
    for (String pair : queryString.split("&"))
    {
      String[] nameValue = pair.split("=", 2);
      parameters.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
        new String[] { nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) });
    }
  }

  public String getRequestURI() { return requestURI; }
  public StringBuffer getRequestURL() { return new StringBuffer("http://localhost").append(requestURI); }
  public String getQueryString() { return queryString; }
  public String getScheme() { return "http"; }
  public String getServerName() { return "localhost"; }
  public int getServerPort() { return 80; }
  public boolean isSecure() { return false; }
  public String getContextPath() { return ""; }
  public String getServletPath() { return ""; }
  /**
   * Decodes the percent escapes of the raw path through URI.getPath, so a path of "/a%20b" gives
   * "/a b".
   */
  public String getPathInfo() { return URI.create(requestURI).getPath(); }
  public String getPathTranslated() { return null; }
  public String getProtocol() { return "HTTP/1.1"; }
  public String getMethod() { return "GET"; }

  public String getParameter(String name)
  {
    String[] values = parameters.get(name);
    // Each stored array holds exactly one value, since setRequestURI builds them that way.
    return values == null ? null : values[0];
  }

  public Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }
  public String[] getParameterValues(String name) { return parameters.get(name); }
  /**
   * The map itself cannot be changed through this view, but the arrays in it are the stored ones.
   */
  public Map<String, String[]> getParameterMap() { return Collections.unmodifiableMap(parameters); }

  /**
   * The header map ignores case, so "accept" and "Accept" are the same entry, and a second value
   * replaces the first.
   */
  public void setHeader(String name, String value) { headers.put(name, value); }
  public String getHeader(String name) { return headers.get(name); }
  public Enumeration<String> getHeaders(String name)
  {
    // Yields at most one value, because each name holds a single string.
    return headers.containsKey(name) ? Collections.enumeration(Collections.singleton(headers.get(name))) : Collections.emptyEnumeration();
  }
  public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }
  /**
   * Always reports the header as absent, so FileServlet's test of -1 against a file's modification
   * time fails and the file is always sent in full.
   */
  public long getDateHeader(String name) { return -1L; }
  public int getIntHeader(String name) { return -1; }
  /**
   * With no cookies, CookieUtil.getCookieFromName returns null for every name on this request.
   */
  public Cookie[] getCookies() { return null; }
  public Locale getLocale() { return Locale.ENGLISH; }
  public Enumeration<Locale> getLocales() { return Collections.enumeration(Collections.singleton(Locale.ENGLISH)); }

  public int getContentLength() { return -1; }
  public long getContentLengthLong() { return -1L; }
  public String getContentType() { return null; }
  public String getCharacterEncoding() { return null; }
  public void setCharacterEncoding(String env) { }

  public ServletInputStream getInputStream()
  {
    // Each call makes a fresh stream that is already at its end: read returns -1 at once.
    return new ServletInputStream()
    {
      public int read() { return -1; }
      public boolean isFinished() { return true; }
      public boolean isReady() { return true; }
      public void setReadListener(ReadListener readListener) { }
    };
  }

  public BufferedReader getReader() { return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8)); }

  public Object getAttribute(String name) { return attributes.get(name); }
  public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
  public void removeAttribute(String name) { attributes.remove(name); }

  public void setAttribute(String name, Object o)
  {
    // A null value removes the attribute, as the servlet API requires.
    if (o == null) attributes.remove(name);
    else attributes.put(name, o);
  }

  public HttpSession getSession() { return getSession(true); }

  public HttpSession getSession(boolean create)
  {
    // getSession(false) returns null until getSession() or getSession(true) has made the session.
    if (session == null && create) session = new StubHttpSession();
    return session;
  }

  /**
   * Returns the id of the current session, making one if there is none, without asking for a new
   * id.
   */
  public String changeSessionId() { return getSession().getId(); }
  public String getRequestedSessionId() { return null; }
  public boolean isRequestedSessionIdValid() { return false; }
  public boolean isRequestedSessionIdFromCookie() { return false; }
  public boolean isRequestedSessionIdFromURL() { return false; }
  @Deprecated public boolean isRequestedSessionIdFromUrl() { return false; }

  public String getRemoteAddr() { return "127.0.0.1"; }
  public String getRemoteHost() { return "127.0.0.1"; }
  public int getRemotePort() { return 0; }
  public String getLocalName() { return "localhost"; }
  public String getLocalAddr() { return "127.0.0.1"; }
  public int getLocalPort() { return 80; }
  public String getAuthType() { return null; }
  public String getRemoteUser() { return null; }
  public boolean isUserInRole(String role) { return false; }
  public Principal getUserPrincipal() { return null; }
  public boolean authenticate(HttpServletResponse response) { throw new UnsupportedOperationException(); }
  public void login(String username, String password) { throw new UnsupportedOperationException(); }
  public void logout() { throw new UnsupportedOperationException(); }

  public ServletContext getServletContext() { return null; }
  public RequestDispatcher getRequestDispatcher(String path) { return null; }
  @Deprecated public String getRealPath(String path) { return null; }
  public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }
  public AsyncContext startAsync() { throw new UnsupportedOperationException(); }
  public AsyncContext startAsync(ServletRequest req, ServletResponse resp) { throw new UnsupportedOperationException(); }
  public boolean isAsyncStarted() { return false; }
  public boolean isAsyncSupported() { return false; }
  public AsyncContext getAsyncContext() { throw new UnsupportedOperationException(); }
  public Collection<Part> getParts() { throw new UnsupportedOperationException(); }
  public Part getPart(String name) { throw new UnsupportedOperationException(); }
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { throw new UnsupportedOperationException(); }

  private final Map<String, Object> attributes = new HashMap<>();
  /**
   * Insertion order keeps getParameterNames in the order the query listed the names.
   */
  private final Map<String, String[]> parameters = new LinkedHashMap<>();
  private String requestURI = "/";
  private String queryString;
  private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private HttpSession session;
}
