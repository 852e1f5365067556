/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * A named slot of a component holding a value.
 */
public final class Property
{
  public Property(String name, BValue defaultValue)
  {
    this(name, defaultValue, false);
  }

  Property(String name, BValue defaultValue, boolean dynamic)
  {
    this.name = name;
    this.defaultValue = defaultValue;
    this.dynamic = dynamic;
  }

  public String getName()
  {
    return name;
  }

  public BValue getDefaultValue()
  {
    return defaultValue;
  }

  public boolean isDynamic()
  {
    return dynamic;
  }

  private final String name;
  private final BValue defaultValue;
  private final boolean dynamic;
}
