/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

/**
 * A slash separated file path.
 */
public final class FilePath
{
  public FilePath(String path)
  {
    this.path = path;
  }

  public String getName()
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  @Override
  public String toString()
  {
    return path;
  }

  private final String path;
}
