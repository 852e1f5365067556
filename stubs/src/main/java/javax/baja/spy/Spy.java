/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

/**
 * A diagnostics page of the station; the pages form a tree below ROOT.
 */
public abstract class Spy
{
  public static final SpyDir ROOT = new SpyDir();

  public abstract void write(SpyWriter out)
    throws Exception;

  /**
   * The child page of that name, or null.
   */
  public Spy find(String name)
  {
    return null;
  }
}
