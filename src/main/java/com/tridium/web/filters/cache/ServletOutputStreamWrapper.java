package com.tridium.web.filters.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * An implementation of {@link java.io.OutputStream} that delegates to an underlying servlet
 * output stream in addition to one other output stream.
 *
 * For all {@link OutputStream} methods, the caller should expect any of the methods to throw an
 * {@link IOException}. This is not a guarantee that the implementation will throw an
 * {@link IOException} in all circumstances. Implementations are free to not throw an
 * {@link IOException} in order to ensure that a write operation to one stream completes before
 * throwing an {@link IOException} that may be raised by another.
 */
public final class ServletOutputStreamWrapper extends ServletOutputStream {
  /**
   * Constructs a new instance.
   *
   * @param servletOut      The servlet response output stream.
   * @param wrappedOut      The other output stream to wrap.
   * @param throwableConsumer A callback to receive exceptions before they are thrown.
   */
  public ServletOutputStreamWrapper(final ServletOutputStream servletOut,
                                    final OutputStream wrappedOut,
                                    final Consumer<Throwable> throwableConsumer)
    throws IOException
  {
    // throwableConsumer may be null, in which case failures are only rethrown.
    this.servletOut        = servletOut;
    this.wrappedOut        = wrappedOut;
    this.throwableConsumer = throwableConsumer;
  }

  @Override
  public void write(final int b) throws IOException {
    try {
      // Here the wrapped stream is written before the servlet stream, so if the wrapped write
      // throws, the byte never reaches the client.
      wrappedOut.write(b);
      servletOut.write(b);
    }
    // Pass any throwables that we encounter to the consumer
    catch (Throwable t) {
      if (throwableConsumer != null) {
        throwableConsumer.accept(t);
      }
      // The consumer sees the failure before it propagates, even if the caller later swallows it.
      throw t;
    }
  }

  @Override
  public void write(final byte[] b) throws IOException {
    try {
      // The servlet stream is written first; if it throws, the wrapped stream never receives these
      // bytes.
      servletOut.write(b);
      wrappedOut.write(b);
    }
    // Pass any throwables that we encounter to the consumer
    catch (Throwable t) {
      if (throwableConsumer != null) {
        throwableConsumer.accept(t);
      }
      throw t;
    }
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    try {
      servletOut.write(b, off, len);
      wrappedOut.write(b, off, len);
    }
    // Pass any throwables that we encounter to the consumer
    catch (Throwable t) {
      if (throwableConsumer != null) {
        throwableConsumer.accept(t);
      }
      throw t;
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      try {
        // The finally block flushes the wrapped stream even when the servlet flush fails. If both
        // throw, the wrapped stream's exception replaces the first and is the one passed to the
        // consumer.
        servletOut.flush();
      } finally {
        wrappedOut.flush();
      }
    }
    // Pass any throwables that we encounter to the consumer
    catch (Throwable t) {
      if (throwableConsumer != null) {
        throwableConsumer.accept(t);
      }
      throw t;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      try {
        // The wrapped stream is closed even when closing the servlet stream fails; if both throw,
        // the wrapped stream's exception wins.
        servletOut.close();
      } finally {
        wrappedOut.close();
      }
    }
    // Pass any throwables that we encounter to the consumer
    catch (Throwable t) {
      if (throwableConsumer != null) {
        throwableConsumer.accept(t);
      }
      throw t;
    }
  }

  @Override
  public boolean isReady() {
    // Readiness and write listeners come only from the servlet stream; the wrapped stream takes no
    // part in non-blocking I/O.
    return servletOut.isReady();
  }

  @Override
  public void setWriteListener(WriteListener writeListener) {
    servletOut.setWriteListener(writeListener);
  }


  private final ServletOutputStream servletOut;
  private final OutputStream wrappedOut;
  private final Consumer<Throwable> throwableConsumer;
}
