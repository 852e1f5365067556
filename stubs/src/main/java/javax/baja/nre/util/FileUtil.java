/* Stand-in for the host station framework that loads this module. */
package javax.baja.nre.util;

public final class FileUtil
{
  private FileUtil()
  {
  }

  /**
   * The lower case text after the name's last dot, or "" when it has none.
   */
  public static String getExtension(String name)
  {
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1).toLowerCase();
  }
}
