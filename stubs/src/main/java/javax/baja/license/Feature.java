/* Stand-in for the host station framework that loads this module. */
package javax.baja.license;

/**
 * A licensed feature. This station holds no licence, so the feature grants no flag.
 */
public final class Feature
{
  public Feature(String name)
  {
    this.name = name;
  }

  public boolean getb(String flag, boolean def)
  {
    return false;
  }

  @Override
  public String toString()
  {
    return name;
  }

  private final String name;
}
