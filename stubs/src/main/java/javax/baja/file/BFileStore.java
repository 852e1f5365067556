/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Where a file's bytes and attributes live.
 */
public abstract class BFileStore
  extends BObject
{
  public abstract String getFileName();

  public abstract boolean isDirectory();

  /**
   * The size in bytes, or -1 when unknown.
   */
  public abstract long getSize();

  public abstract BAbsTime getLastModified();

  public abstract InputStream getInputStream()
    throws IOException;

  /**
   * What the context's user may do with the file.
   */
  public BPermissions getPermissions(Context cx)
  {
    return cx == null || cx.getUser() == null ? BPermissions.none : cx.getUser().getPermissions();
  }
}
