package com.tridium.web.filters.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.spy.SpyWriter;

/**
 * A store of file responses by request path.
 */
public interface FileCache
{
  boolean has(String path);

  /**
   * A stream whose bytes become the path's entry when it is closed.
   */
  OutputStream create(String path)
    throws IOException;

  void delete(String path)
    throws IOException;

  InputStream getInputStream(String path)
    throws IOException;

  void clear()
    throws IOException;

  /**
   * Write the entries to a spy page.
   */
  void spy(SpyWriter out);
}
