/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

public final class BBoolean
  extends BSimple
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);

  public static BBoolean make(boolean b)
  {
    return b ? TRUE : FALSE;
  }

  private BBoolean(boolean value)
  {
    this.value = value;
  }

  public boolean getBoolean()
  {
    return value;
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    return make(Boolean.parseBoolean(s.trim()));
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }

  private final boolean value;
}
