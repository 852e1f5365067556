/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.Collections;
import java.util.List;

import javax.baja.naming.BOrd;

public final class BIcon
  extends BObject
{
  /**
   * A standard icon of the station's icon module.
   */
  public static BIcon std(String name)
  {
    return new BIcon(BOrd.make("module://icons/x16/" + name));
  }

  private BIcon(BOrd ord)
  {
    this.ord = ord;
  }

  public List<BOrd> getOrdList()
  {
    return Collections.singletonList(ord);
  }

  private final BOrd ord;
}
