/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

import javax.baja.sys.BObject;

/**
 * The host this station runs on: the base every local ORD is resolved against.
 */
public final class BLocalHost
  extends BObject
{
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost()
  {
  }
}
