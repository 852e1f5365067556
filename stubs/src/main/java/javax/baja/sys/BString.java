/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

public final class BString
  extends BSimple
{
  public static BString make(String s)
  {
    return new BString(s);
  }

  private BString(String value)
  {
    this.value = value;
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    return make(s);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BString && ((BString)o).value.equals(value);
  }

  @Override
  public int hashCode()
  {
    return value.hashCode();
  }

  @Override
  public String toString()
  {
    return value;
  }

  private final String value;
}
