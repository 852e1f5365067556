/*
 * Checks that the wrapper passes each client I/O failure both to its error callback and back to
 * the caller, and that it still closes the copy when closing the client fails. GoneClient is a
 * client stream whose every write and close throws.
 */
package com.tridium.web.filters.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.Test;

public class ServletOutputStreamWrapperTest
{
  @Test
  public void errorsGoToTheCallbackAndAreRethrown()
    throws Exception
  {
    List<Throwable> errors = new ArrayList<>();
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // The wrapper takes the client stream, the stream that gets a copy of the bytes, and the
    // callback that receives errors.
    ServletOutputStreamWrapper out = new ServletOutputStreamWrapper(new GoneClient(), copy, errors::add);
    try
    {
      out.write(new byte[] { 1, 2 }, 0, 2);
      fail();
    }
    catch (IOException e)
    {
      // The exception thrown is the same object the callback received.
      assertSame(e, errors.get(0));
    }
    // the client is written first: a failed client write leaves the copy untouched
    assertEquals(0, copy.size());

    // A one-element array lets the anonymous stream record that close was called.
    boolean[] closed = { false };
    out = new ServletOutputStreamWrapper(new GoneClient(), new ByteArrayOutputStream()
    {
      @Override
      public void close()
      {
        closed[0] = true;
      }
    }, errors::add);
    try
    {
      // Closing the client throws, yet the copy is still closed, and the error is the second one
      // passed to the callback.
      out.close();
      fail();
    }
    catch (IOException e)
    {
      assertSame(e, errors.get(1));
    }
    assertTrue(closed[0]);
  }

  private static final class GoneClient
    extends ServletOutputStream
  {
    @Override
    public void write(int b)
      throws IOException
    {
      throw new IOException("client gone");
    }

    @Override
    public void close()
      throws IOException
    {
      throw new IOException("client gone");
    }

    @Override
    public boolean isReady()
    {
      return true;
    }

    @Override
    public void setWriteListener(WriteListener listener)
    {
    }
  }
}
