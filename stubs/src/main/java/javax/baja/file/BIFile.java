/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * A file of the station, whose bytes come from its store.
 */
public interface BIFile
  extends BIObject
{
  String getFileName();

  String getMimeType();

  InputStream getInputStream()
    throws IOException;

  boolean isDirectory();

  long getSize();

  BAbsTime getLastModified();

  BPermissions getPermissions(Context cx);

  void setStore(BFileStore store);

  BObject asObject();
}
