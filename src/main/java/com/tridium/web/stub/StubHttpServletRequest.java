package com.tridium.web.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

public class StubHttpServletRequest
  implements HttpServletRequest
{
  public StubHttpServletRequest()
  {
  }

//region URI

  public void setRequestURI(URI uri)
  {
    String path = uri.getRawPath();
    requestURI = path == null || path.isEmpty() ? "/" : path;
    queryString = uri.getRawQuery();
    // A relative URI keeps the defaults, so it reads as http://localhost on port 80.
    boolean absolute = uri.isAbsolute() && uri.getHost() != null;
    scheme = absolute ? uri.getScheme().toLowerCase(Locale.ROOT) : "http";
    serverName = absolute ? uri.getHost() : "localhost";
    explicitPort = absolute ? uri.getPort() : -1;

    // The query replaces all earlier parameters, including those from setParameter.
    parameters.clear();
    if (queryString != null)
    {
      for (String pair : queryString.split("&"))
      {
        if (pair.isEmpty())
        {
          continue;
        }
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      }
    }
  }

  @Override
  public String getRequestURI() { return requestURI; }

  @Override
  public StringBuffer getRequestURL()
  {
    StringBuffer url = new StringBuffer(scheme).append("://").append(serverName);
    if (explicitPort != -1)
    {
      url.append(':').append(explicitPort);
    }
    return url.append(requestURI);
  }

  @Override
  public String getQueryString() { return queryString; }

  @Override
  public String getScheme() { return scheme; }

  @Override
  public String getServerName() { return serverName; }

  @Override
  public int getServerPort()
  {
    if (explicitPort != -1)
    {
      return explicitPort;
    }
    return isSecure() ? 443 : 80;
  }

  @Override
  public boolean isSecure() { return "https".equals(scheme); }

  @Override
  public String getContextPath() { return ""; }

  @Override
  public String getServletPath() { return ""; }

  @Override
  public String getPathInfo()
  {
    // With empty context and servlet paths, the path info is the whole decoded request URI.
    return URI.create(requestURI).getPath();
  }

  @Override
  public String getPathTranslated() { return null; }

  @Override
  public String getProtocol() { return "HTTP/1.1"; }

  @Override
  public String getMethod() { return method; }

  public void setMethod(String method)
  {
    this.method = method;
  }

//endregion

//region Parameters

  public void setParameter(String name, String value)
  {
    List<String> values = new ArrayList<>();
    values.add(value);
    parameters.put(name, values);
  }

  @Override
  public String getParameter(String name)
  {
    List<String> values = parameters.get(name);
    return values == null ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }

  @Override
  public String[] getParameterValues(String name)
  {
    List<String> values = parameters.get(name);
    return values == null ? null : values.toArray(new String[0]);
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    Map<String, String[]> map = new LinkedHashMap<>();
    parameters.forEach((name, values) -> map.put(name, values.toArray(new String[0])));
    return Collections.unmodifiableMap(map);
  }

//endregion

//region Headers

  public void setHeader(String name, String value)
  {
    List<String> values = new ArrayList<>();
    values.add(value);
    headers.put(name, values);
  }

  @Override
  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    return values == null ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getHeaders(String name)
  {
    List<String> values = headers.get(name);
    return Collections.enumeration(values == null ? Collections.emptyList() : values);
  }

  @Override
  public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }

  @Override
  public long getDateHeader(String name)
  {
    String value = getHeader(name);
    if (value == null)
    {
      return -1L;
    }
    try
    {
      return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
    catch (RuntimeException e)
    {
      throw new IllegalArgumentException("Not a date header: " + name + ": " + value, e);
    }
  }

  @Override
  public int getIntHeader(String name)
  {
    String value = getHeader(name);
    return value == null ? -1 : Integer.parseInt(value);
  }

  @Override
  public Cookie[] getCookies() { return cookies; }

  public void setCookies(Cookie... cookies)
  {
    this.cookies = cookies == null || cookies.length == 0 ? null : cookies;
  }

  @Override
  public Locale getLocale() { return Locale.ENGLISH; }

  @Override
  public Enumeration<Locale> getLocales() { return Collections.enumeration(Collections.singletonList(Locale.ENGLISH)); }

//endregion

//region Body

  public void setBody(byte[] body)
  {
    this.body = body;
    inputStream = null;
    reader = null;
  }

  @Override
  public int getContentLength() { return body == null ? -1 : body.length; }

  @Override
  public long getContentLengthLong() { return getContentLength(); }

  @Override
  public String getContentType() { return getHeader("Content-Type"); }

  @Override
  public String getCharacterEncoding() { return characterEncoding; }

  @Override
  public void setCharacterEncoding(String env)
  {
    characterEncoding = env;
  }

  @Override
  public ServletInputStream getInputStream()
  {
    // One stream per body, as in a container; getReader reads from the same stream.
    if (inputStream == null)
    {
      ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
      inputStream = new ServletInputStream()
      {
        @Override
        public int read() { return in.read(); }

        @Override
        public int read(byte[] b, int off, int len) { return in.read(b, off, len); }

        @Override
        public boolean isFinished() { return in.available() == 0; }

        @Override
        public boolean isReady() { return true; }

        @Override
        public void setReadListener(ReadListener readListener)
        {
        }
      };
    }
    return inputStream;
  }

  @Override
  public BufferedReader getReader()
  {
    if (reader == null)
    {
      Charset charset = characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding);
      reader = new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
    return reader;
  }

//endregion

//region Attributes

  @Override
  public Object getAttribute(String name) { return attributes.get(name); }

  @Override
  public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }

  @Override
  public void setAttribute(String name, Object o)
  {
    // A null value removes the attribute, as the servlet API specifies.
    if (o == null)
    {
      attributes.remove(name);
    }
    else
    {
      attributes.put(name, o);
    }
  }

  @Override
  public void removeAttribute(String name)
  {
    attributes.remove(name);
  }

//endregion

//region Session

  @Override
  public HttpSession getSession() { return getSession(true); }

  @Override
  public HttpSession getSession(boolean create)
  {
    if (session == null && create)
    {
      session = new StubHttpSession();
    }
    return session;
  }

  @Override
  public String changeSessionId()
  {
    if (session == null)
    {
      throw new IllegalStateException("No session");
    }
    // The stub session id is fixed, so the "new" id is the current one.
    return session.getId();
  }

  @Override
  public String getRequestedSessionId() { return null; }

  @Override
  public boolean isRequestedSessionIdValid() { return false; }

  @Override
  public boolean isRequestedSessionIdFromCookie() { return false; }

  @Override
  public boolean isRequestedSessionIdFromURL() { return false; }

  @Deprecated
  @Override
  public boolean isRequestedSessionIdFromUrl() { return false; }

//endregion

//region Connection and security

  @Override
  public String getRemoteAddr() { return "127.0.0.1"; }

  @Override
  public String getRemoteHost() { return "127.0.0.1"; }

  @Override
  public int getRemotePort() { return 0; }

  @Override
  public String getLocalName() { return serverName; }

  @Override
  public String getLocalAddr() { return "127.0.0.1"; }

  @Override
  public int getLocalPort() { return getServerPort(); }

  @Override
  public String getAuthType() { return null; }

  @Override
  public String getRemoteUser() { return null; }

  @Override
  public boolean isUserInRole(String role) { return false; }

  @Override
  public Principal getUserPrincipal() { return null; }

  @Override
  public boolean authenticate(HttpServletResponse response) { throw new UnsupportedOperationException(); }

  @Override
  public void login(String username, String password) { throw new UnsupportedOperationException(); }

  @Override
  public void logout() { throw new UnsupportedOperationException(); }

//endregion

//region Container

  @Override
  public ServletContext getServletContext() { return null; }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) { return null; }

  @Deprecated
  @Override
  public String getRealPath(String path) { return null; }

  @Override
  public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }

  @Override
  public AsyncContext startAsync() { throw new UnsupportedOperationException(); }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAsyncStarted() { return false; }

  @Override
  public boolean isAsyncSupported() { return false; }

  @Override
  public AsyncContext getAsyncContext() { throw new UnsupportedOperationException(); }

  @Override
  public Collection<Part> getParts() { throw new UnsupportedOperationException(); }

  @Override
  public Part getPart(String name) { throw new UnsupportedOperationException(); }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { throw new UnsupportedOperationException(); }

//endregion

  private final Map<String, Object> attributes = new HashMap<>();
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, List<String>> parameters = new LinkedHashMap<>();
  private String method = "GET";
  private String requestURI = "/";
  private String queryString;
  private String scheme = "http";
  private String serverName = "localhost";
  private int explicitPort = -1;
  private Cookie[] cookies;
  private byte[] body;
  private String characterEncoding;
  private ServletInputStream inputStream;
  private BufferedReader reader;
  private HttpSession session;
}
