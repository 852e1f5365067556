/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.FileUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;

/**
 * A file whose type follows its extension; the station resolves "file:^path" in its home folder
 * and "module://name/path" on the class path of a known module.
 */
public class BDataFile
  extends BObject
  implements BIFile
{
  public static BIFile resolveFile(String body)
  {
    if (!body.startsWith("^"))
      throw new UnresolvedException("Only station home files are served: file:" + body);
    File file = new File(Sys.getStation().getHome(), body.substring(1));
    try
    {
      return file.exists() ? make(file.getName(), file.toURI().toURL()) : null;
    }
    catch (MalformedURLException e)
    {
      throw new UnresolvedException(e.toString());
    }
  }

  public static BIFile resolveModule(String body)
  {
    String path = body.startsWith("//") ? body.substring(2) : body;
    int slash = path.indexOf('/');
    String module = slash < 0 ? path : path.substring(0, slash);
    // Only the web and baja modules are known here, so any other module name throws even where the
    // framework would find it installed, and the path is read from this stub's own class path, not
    // from inside that module.
    if (!MODULES.contains(module))
      throw new ModuleNotFoundException(module);
    URL url = slash < 0 ? null : BDataFile.class.getResource(path.substring(slash));
    return url == null ? null : make(path.substring(path.lastIndexOf('/') + 1), url);
  }

  private static BIFile make(String name, URL url)
  {
    BIFile file = (BIFile)Sys.getRegistry().getFileTypeForExtension(FileUtil.getExtension(name)).getInstance();
    file.setStore(new BUrlFileStore(name, url));
    return file;
  }

  public void setExtension(String extension)
  {
    this.extension = extension;
  }

  @Override
  public void setStore(BFileStore store)
  {
    this.store = store;
  }

  @Override
  public String getFileName()
  {
    return store.getFileName();
  }

  @Override
  public String getMimeType()
  {
    String type = MIME_TYPES.get(store == null ? extension : FileUtil.getExtension(getFileName()));
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return store.getInputStream();
  }

  @Override
  public boolean isDirectory()
  {
    return store.isDirectory();
  }

  @Override
  public long getSize()
  {
    return store.getSize();
  }

  @Override
  public BAbsTime getLastModified()
  {
    return store.getLastModified();
  }

  @Override
  public BPermissions getPermissions(Context cx)
  {
    return store.getPermissions(cx);
  }

  @Override
  public BObject asObject()
  {
    return this;
  }

  private static final List<String> MODULES = Arrays.asList("web", "baja");
  private static final Map<String, String> MIME_TYPES = new HashMap<>();

  static
  {
    String[] pairs = {
      "txt", "text/plain", "vm", "text/plain", "html", "text/html", "css", "text/css",
      "js", "application/javascript", "json", "application/json", "png", "image/png",
      "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "svg", "image/svg+xml",
      "ico", "image/x-icon", "gz", "application/x-gzip", "px", "text/xml" };
    for (int i = 0; i < pairs.length; i += 2)
      MIME_TYPES.put(pairs[i], pairs[i + 1]);
  }

  private BFileStore store;
  private String extension = "";
}
