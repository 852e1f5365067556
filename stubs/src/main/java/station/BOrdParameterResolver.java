/* Stand-in for the host station framework that loads this module. */
package station;

import com.tridium.web.BIOrdTargetResolver;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The station's target resolver: the target is the ORD in the request's "ord" parameter, or none
 * when that is missing or names nothing.
 */
public final class BOrdParameterResolver
  extends BObject
  implements BIOrdTargetResolver
{
  @Override
  public OrdTarget resolve(HttpServletRequest req, HttpServletResponse resp)
  {
    String ord = req.getParameter("ord");
    try
    {
      return ord == null ? null : BOrd.make(ord).resolve(BLocalHost.INSTANCE, (Context)req.getAttribute("niagara.context"));
    }
    catch (UnresolvedException e)
    {
      return null;
    }
  }
}
