/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * The result of resolving an ORD: the object, the view query and the context of the resolution.
 */
public class OrdTarget
  implements Context
{
  OrdTarget(BOrd ord, BObject object, ViewQuery viewQuery, Context cx)
  {
    this.ord = ord;
    this.object = object;
    this.viewQuery = viewQuery;
    this.cx = cx;
  }

  protected OrdTarget(OrdTarget target)
  {
    this(target.ord, target.object, target.viewQuery, target.cx);
  }

  /**
   * A target for an object that no ORD names.
   */
  public static OrdTarget unmounted(BObject object)
  {
    return new OrdTarget(BOrd.NULL, object, null, null);
  }

  public BObject get()
  {
    return object;
  }

  public ViewQuery getViewQuery()
  {
    return viewQuery;
  }

  public BOrd getOrd()
  {
    return ord;
  }

  @Override
  public BUser getUser()
  {
    return cx == null ? null : cx.getUser();
  }

  @Override
  public String getLanguage()
  {
    return cx == null ? null : cx.getLanguage();
  }

  @Override
  public Object getFacet(String name)
  {
    return cx == null ? null : cx.getFacet(name);
  }

  private final BOrd ord;
  private final BObject object;
  private final ViewQuery viewQuery;
  private final Context cx;
}
