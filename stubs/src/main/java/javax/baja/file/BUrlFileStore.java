/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.baja.sys.BAbsTime;

/**
 * A store over a file of the station home or a module resource.
 */
public final class BUrlFileStore
  extends BFileStore
{
  public BUrlFileStore(String fileName, URL url)
  {
    this.fileName = fileName;
    this.url = url;
  }

  @Override
  public String getFileName()
  {
    return fileName;
  }

  @Override
  public boolean isDirectory()
  {
    try
    {
      return url.getProtocol().equals("file") && new File(url.toURI()).isDirectory();
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  @Override
  public long getSize()
  {
    try
    {
      return connect().getContentLengthLong();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  @Override
  public BAbsTime getLastModified()
  {
    try
    {
      return BAbsTime.make(connect().getLastModified());
    }
    catch (IOException e)
    {
      return BAbsTime.DEFAULT;
    }
  }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return connect().getInputStream();
  }

  private URLConnection connect()
    throws IOException
  {
    URLConnection c = url.openConnection();
    c.setUseCaches(false);
    return c;
  }

  private final String fileName;
  private final URL url;
}
