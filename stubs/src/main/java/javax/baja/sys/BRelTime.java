/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * A span of time in milliseconds.
 */
public final class BRelTime
  extends BObject
{
  BRelTime(long millis)
  {
    this.millis = millis;
  }

  public int getDays()
  {
    return (int)(millis / 86_400_000L);
  }

  private final long millis;
}
