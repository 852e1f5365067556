/*
 * Captures a response in memory: its status, its headers in a case-insensitive map, and a body in
 * one byte buffer. The body is fed both by getOutputStream, which writes straight into the buffer,
 * and by a UTF-8 writer whose text reaches the buffer only when flushed; getBody flushes before
 * reading. sendError and sendRedirect empty the body and mark the response committed, after which
 * addHeader drops new values.
 */
package com.tridium.web.stub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * An in-memory response: status, headers and a UTF-8 body.
 */
public class StubHttpServletResponse
  implements HttpServletResponse
{
  public int getStatus() { return status; }
  public void setStatus(int sc) { status = sc; }
  @Deprecated public void setStatus(int sc, String sm) { status = sc; }
  public void sendError(int sc) { sendError(sc, null); }
  public boolean isCommitted() { return committed; }

  public void sendError(int sc, String msg)
  {
    // The message is not stored, and reset does not clear the committed flag.
    resetBuffer();
    status = sc;
    committed = true;
  }

  public void sendRedirect(String location)
  {
    resetBuffer();
    status = SC_FOUND;
    // Location is set before committing, because once committed addHeader ignores every new value.
    setHeader("Location", location);
    committed = true;
  }

  public void setHeader(String name, String value)
  {
    headers.remove(name);
    addHeader(name, value);
  }

  public void addHeader(String name, String value)
  {
    // Null values are dropped, and a name's values build up in the order they were added.
    if (!committed && value != null) headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public void setDateHeader(String name, long date) { setHeader(name, Long.toString(date)); }
  public void addDateHeader(String name, long date) { addHeader(name, Long.toString(date)); }
  public void setIntHeader(String name, int value) { setHeader(name, Integer.toString(value)); }
  public void addIntHeader(String name, int value) { addHeader(name, Integer.toString(value)); }
  public boolean containsHeader(String name) { return headers.containsKey(name); }
  /**
   * For a known name this returns the stored list itself; for an unknown name it returns a new
   * empty list.
   */
  public Collection<String> getHeaders(String name) { return headers.getOrDefault(name, new ArrayList<>()); }
  public Collection<String> getHeaderNames() { return headers.keySet(); }
  /**
   * Records only name=value, so the cookie's path, max age and HttpOnly flag are not kept.
   */
  public void addCookie(Cookie cookie) { addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()); }

  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    return values == null ? null : values.get(0);
  }

  public String encodeURL(String url) { return url; }
  public String encodeRedirectURL(String url) { return url; }
  @Deprecated public String encodeUrl(String url) { return url; }
  @Deprecated public String encodeRedirectUrl(String url) { return url; }

  public String getContentType() { return getHeader("Content-Type"); }
  public void setContentType(String type) { setHeader("Content-Type", type); }
  public String getCharacterEncoding() { return "UTF-8"; }
  public void setCharacterEncoding(String charset) { }
  public void setContentLength(int len) { setIntHeader("Content-Length", len); }
  public void setContentLengthLong(long len) { setHeader("Content-Length", Long.toString(len)); }
  public Locale getLocale() { return Locale.ENGLISH; }
  public void setLocale(Locale loc) { }

  public ServletOutputStream getOutputStream()
  {
    return new ServletOutputStream()
    {
      // Bytes land in the body at once, while the writer's text waits in its buffer; mixing the
      // two can put the text after bytes written later.
      public void write(int b) { body.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener writeListener) { }
    };
  }

  public PrintWriter getWriter()
  {
    // A single writer is made on the first call and always encodes UTF-8; setCharacterEncoding
    // changes nothing.
    if (writer == null) writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
    return writer;
  }

  /**
   * The bytes written so far.
   */
  public byte[] getBody()
  {
    flushBuffer();
    return body.toByteArray();
  }

  public void setBufferSize(int size) { }
  public int getBufferSize() { return 0; }

  public void flushBuffer()
  {
    if (writer != null) writer.flush();
  }

  public void resetBuffer()
  {
    // Flushing first makes the writer's pending text get discarded too, rather than showing up in
    // the body after the reset.
    flushBuffer();
    body.reset();
  }

  public void reset()
  {
    resetBuffer();
    headers.clear();
    status = SC_OK;
  }

  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private int status = SC_OK;
  private boolean committed;
  private PrintWriter writer;
}
