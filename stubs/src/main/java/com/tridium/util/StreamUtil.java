/* Stand-in for the host station framework that loads this module. */
package com.tridium.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.file.BajaFileUtil;

public final class StreamUtil
{
  private StreamUtil()
  {
  }

  /**
   * The rest of the stream as UTF-8 text.
   */
  public static String readFully(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BajaFileUtil.pipe(in, out);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
