/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletResponse;

/**
 * A view that answers web requests itself, like a servlet.
 */
public abstract class BServletView
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BServletView.class);

  /**
   * Dispatch on the request's method.
   */
  public void service(WebOp op)
    throws Exception
  {
    switch (op.getRequest().getMethod())
    {
      case "GET": doGet(op); break;
      case "POST": doPost(op); break;
      default: op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
  }

  public void doGet(WebOp op)
    throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  public void doPost(WebOp op)
    throws Exception
  {
    op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }
}
