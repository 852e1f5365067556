/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The object a "spy:" ORD resolves to: one spy page and its path.
 */
public final class BSpy
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BSpy.class);

  /**
   * The page at the path below Spy.ROOT, or null.
   */
  public static BSpy resolve(String path)
  {
    Spy spy = Spy.ROOT;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      spy = spy.find(name);
      if (spy == null) return null;
    }
    return new BSpy(spy, path.startsWith("/") ? path : "/" + path);
  }

  private BSpy(Spy spy, String path)
  {
    this.spy = spy;
    this.path = path;
  }

  public Spy getSpy()
  {
    return spy;
  }

  public String getPath()
  {
    return path;
  }

  private final Spy spy;
  private final String path;
}
