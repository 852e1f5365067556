/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One web request on a resolved target.
 */
public class WebOp
  extends OrdTarget
{
  public WebOp(OrdTarget target, BWebService service, HttpServletRequest req, HttpServletResponse resp)
  {
    super(target);
    this.base = target;
    this.req = req;
    this.resp = resp;
  }

  public HttpServletRequest getRequest()
  {
    return req;
  }

  public HttpServletResponse getResponse()
  {
    return resp;
  }

  public OrdTarget getBaseOrdTarget()
  {
    return base;
  }

  /**
   * The ORD without its "view:" queries.
   */
  public BOrd getOrdWithoutViewQuery()
  {
    StringBuilder s = new StringBuilder();
    for (OrdQuery q : getOrd().parse())
      if (!q.getScheme().equals("view")) s.append(s.length() > 0 ? "|" : "").append(q);
    return BOrd.make(s.toString());
  }

  public IWebEnv getWebEnv()
  {
    return env;
  }

  protected void setWebEnv(IWebEnv env)
  {
    this.env = env;
  }

  /**
   * What the request's user may do with the target.
   */
  public BPermissions getPermissionsForTarget()
  {
    BUser user = getUser();
    return user == null ? BPermissions.none : user.getPermissions();
  }

  /**
   * The user the target was resolved for, else the user the station authenticated for the request.
   */
  @Override
  public BUser getUser()
  {
    if (super.getUser() != null) return super.getUser();
    Context cx = req == null ? null : (Context)req.getAttribute("niagara.context");
    return cx == null ? null : cx.getUser();
  }

  @Override
  public String getLanguage()
  {
    return req == null || req.getLocale() == null ? super.getLanguage() : req.getLocale().toLanguageTag();
  }

  private final OrdTarget base;
  private final HttpServletRequest req;
  private final HttpServletResponse resp;
  private IWebEnv env;
}
