/*
 * Wraps a servlet output stream so that every write passes through a GZIPOutputStream layered on
 * it, while readiness and the write listener are answered by the wrapped stream itself.
 */
package com.tridium.web.filters.cache;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Gzip compresses what is written into the wrapped stream. Closing it writes the gzip trailer and
 * closes the wrapped stream.
 */
public final class GzipServletOutputStream
  extends ServletOutputStream
{
  public GzipServletOutputStream(ServletOutputStream out)
    throws IOException
  {
    this.out = out;
    // The GZIPOutputStream constructor writes the gzip header to the wrapped stream at once, which
    // is why this constructor can throw IOException.
    this.gzip = new GZIPOutputStream(out);
  }

  @Override
  public void write(int b)
    throws IOException
  {
    gzip.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    gzip.write(b, off, len);
  }

  @Override
  public void flush()
    throws IOException
  {
    // With the default flush mode this pushes out only bytes the deflater has already produced;
    // input it still holds waits for close.
    gzip.flush();
  }

  @Override
  public void close()
    throws IOException
  {
    gzip.close();
  }

  @Override
  public boolean isReady()
  {
    return out.isReady();
  }

  @Override
  public void setWriteListener(WriteListener listener)
  {
    out.setWriteListener(listener);
  }

  private final ServletOutputStream out;
  private final GZIPOutputStream gzip;
}
