package com.tridium.web.stub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class StubHttpServletResponse
  implements HttpServletResponse
{
  public StubHttpServletResponse()
  {
  }

//region Status

  @Override
  public int getStatus() { return status; }

  @Override
  public void setStatus(int sc)
  {
    if (!committed)
    {
      status = sc;
    }
  }

  @Deprecated
  @Override
  public void setStatus(int sc, String sm)
  {
    setStatus(sc);
  }

  @Override
  public void sendError(int sc)
  {
    sendError(sc, null);
  }

  @Override
  public void sendError(int sc, String msg)
  {
    resetBuffer();
    status = sc;
    errorMessage = msg;
    committed = true;
  }

  public String getErrorMessage() { return errorMessage; }

  @Override
  public void sendRedirect(String location)
  {
    // The location is recorded as given; a container would make a relative one absolute.
    resetBuffer();
    status = SC_FOUND;
    setHeader("Location", location);
    committed = true;
  }

  @Override
  public boolean isCommitted() { return committed; }

//endregion

//region Headers

  @Override
  public void setHeader(String name, String value)
  {
    putHeader(name, value, true);
  }

  @Override
  public void addHeader(String name, String value)
  {
    putHeader(name, value, false);
  }

  @Override
  public void setDateHeader(String name, long date)
  {
    setHeader(name, DATE_FORMAT.format(Instant.ofEpochMilli(date)));
  }

  @Override
  public void addDateHeader(String name, long date)
  {
    addHeader(name, DATE_FORMAT.format(Instant.ofEpochMilli(date)));
  }

  @Override
  public void setIntHeader(String name, int value)
  {
    setHeader(name, Integer.toString(value));
  }

  @Override
  public void addIntHeader(String name, int value)
  {
    addHeader(name, Integer.toString(value));
  }

  @Override
  public boolean containsHeader(String name) { return headers.containsKey(name); }

  @Override
  public String getHeader(String name)
  {
    List<String> values = headers.get(name);
    return values == null ? null : values.get(0);
  }

  @Override
  public Collection<String> getHeaders(String name)
  {
    List<String> values = headers.get(name);
    return values == null ? Collections.emptyList() : new ArrayList<>(values);
  }

  @Override
  public Collection<String> getHeaderNames() { return new ArrayList<>(headers.keySet()); }

  @Override
  public void addCookie(Cookie cookie)
  {
    if (!committed)
    {
      cookies.add(cookie);
    }
  }

  public List<Cookie> getCookies() { return Collections.unmodifiableList(cookies); }

  @Override
  public String encodeURL(String url) { return url; }

  @Override
  public String encodeRedirectURL(String url) { return url; }

  @Deprecated
  @Override
  public String encodeUrl(String url) { return url; }

  @Deprecated
  @Override
  public String encodeRedirectUrl(String url) { return url; }

//endregion

//region Content

  @Override
  public String getContentType() { return getHeader("Content-Type"); }

  @Override
  public void setContentType(String type)
  {
    setHeader("Content-Type", type);
    // A charset in the type sets the encoding, unless getWriter has already fixed it.
    int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
    if (at >= 0 && writer == null && !committed)
    {
      characterEncoding = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
    }
  }

  @Override
  public String getCharacterEncoding() { return characterEncoding; }

  @Override
  public void setCharacterEncoding(String charset)
  {
    if (writer == null && !committed && charset != null)
    {
      characterEncoding = charset;
    }
  }

  @Override
  public void setContentLength(int len)
  {
    setHeader("Content-Length", Integer.toString(len));
  }

  @Override
  public void setContentLengthLong(long len)
  {
    setHeader("Content-Length", Long.toString(len));
  }

  @Override
  public Locale getLocale() { return locale; }

  @Override
  public void setLocale(Locale loc)
  {
    if (!committed && loc != null)
    {
      locale = loc;
    }
  }

//endregion

//region Body

  @Override
  public ServletOutputStream getOutputStream()
  {
    // As in a container, a response body is written through either the stream or the writer.
    if (writer != null)
    {
      throw new IllegalStateException("getWriter() has already been called");
    }
    if (outputStream == null)
    {
      outputStream = new ServletOutputStream()
      {
        @Override
        public void write(int b) { body.write(b); }

        @Override
        public void write(byte[] b, int off, int len) { body.write(b, off, len); }

        @Override
        public boolean isReady() { return true; }

        @Override
        public void setWriteListener(WriteListener writeListener)
        {
        }
      };
    }
    return outputStream;
  }

  @Override
  public PrintWriter getWriter()
  {
    if (outputStream != null)
    {
      throw new IllegalStateException("getOutputStream() has already been called");
    }
    if (writer == null)
    {
      writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(characterEncoding)));
    }
    return writer;
  }

  public byte[] getBody()
  {
    // The writer buffers characters, so they are flushed into the bytes before reading.
    if (writer != null)
    {
      writer.flush();
    }
    return body.toByteArray();
  }

  public String getBodyAsString() { return new String(getBody(), Charset.forName(characterEncoding)); }

  @Override
  public void setBufferSize(int size)
  {
    bufferSize = size;
  }

  @Override
  public int getBufferSize() { return bufferSize; }

  @Override
  public void flushBuffer()
  {
    if (writer != null)
    {
      writer.flush();
    }
    committed = true;
  }

  @Override
  public void resetBuffer()
  {
    if (committed)
    {
      throw new IllegalStateException("Response is committed");
    }
    // Flushing first makes the reset discard characters still buffered in the writer too.
    if (writer != null)
    {
      writer.flush();
    }
    body.reset();
  }

  @Override
  public void reset()
  {
    resetBuffer();
    status = SC_OK;
    errorMessage = null;
    headers.clear();
    cookies.clear();
    characterEncoding = "UTF-8";
    writer = null;
    outputStream = null;
  }

//endregion

  private void putHeader(String name, String value, boolean replace)
  {
    // A committed response ignores header changes, as a container does.
    if (committed || name == null)
    {
      return;
    }
    if (value == null)
    {
      if (replace)
      {
        headers.remove(name);
      }
      return;
    }
    List<String> values = replace ? null : headers.get(name);
    if (values == null)
    {
      values = new ArrayList<>();
      headers.put(name, values);
    }
    values.add(value);
  }

  private static final DateTimeFormatter DATE_FORMAT =
    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final List<Cookie> cookies = new ArrayList<>();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private int status = SC_OK;
  private String errorMessage;
  private boolean committed;
  private String characterEncoding = "UTF-8";
  private Locale locale = Locale.ENGLISH;
  private int bufferSize = 8192;
  private ServletOutputStream outputStream;
  private PrintWriter writer;
}
