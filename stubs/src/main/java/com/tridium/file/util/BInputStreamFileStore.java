/* Stand-in for the host station framework that loads this module. */
package com.tridium.file.util;

import java.io.InputStream;
import java.util.function.Supplier;

import javax.baja.file.BFileStore;
import javax.baja.file.FilePath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * A store whose bytes come from a supplier of input streams.
 */
public final class BInputStreamFileStore
  extends BFileStore
{
  public BInputStreamFileStore(FilePath path, BAbsTime lastModified, BPermissions permissions,
                               Supplier<InputStream> in)
  {
    this.path = path;
    this.lastModified = lastModified;
    this.permissions = permissions;
    this.in = in;
  }

  @Override
  public String getFileName()
  {
    return path.getName();
  }

  @Override
  public boolean isDirectory()
  {
    return false;
  }

  @Override
  public long getSize()
  {
    return -1;
  }

  @Override
  public BAbsTime getLastModified()
  {
    return lastModified;
  }

  @Override
  public InputStream getInputStream()
  {
    return in.get();
  }

  @Override
  public BPermissions getPermissions(Context cx)
  {
    return permissions;
  }

  private final FilePath path;
  private final BAbsTime lastModified;
  private final BPermissions permissions;
  private final Supplier<InputStream> in;
}
