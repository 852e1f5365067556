/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BajaFileUtil
{
  private BajaFileUtil()
  {
  }

  /**
   * Copy the input to the output until the input ends.
   */
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) >= 0)
      out.write(buf, 0, n);
  }
}
