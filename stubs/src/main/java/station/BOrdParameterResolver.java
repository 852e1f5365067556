/* Stand-in for the host station framework that loads this module. */
package station;

import com.tridium.web.BIOrdTargetResolver;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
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
    BOrd ord = BOrd.make(req.getParameter("ord"));
    try
    {
      return ord.isNull() ? null : ord.resolve(BLocalHost.INSTANCE, (Context)req.getAttribute("niagara.context"));
    }
    catch (UnresolvedException | SyntaxException | ModuleNotFoundException e)
    {
      return null;
    }
  }
}
