/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

/**
 * The "local:" scheme, naming the local host.
 */
public final class BLocalScheme
{
  public static final BOrd ORD = BOrd.make("local:");

  private BLocalScheme()
  {
  }
}
