/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the login pages; the station uses the web module's default template.
 */
public abstract class BLoginTemplate
  extends BObject
{
  public static BLoginTemplate getLoginTemplate()
  {
    return (BLoginTemplate)Sys.getType("web:DefaultLoginTemplate").getInstance();
  }

  public abstract void write(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException;

  /**
   * The ORD of a resource the login pages name by path.
   */
  public abstract BOrd resourceToOrd(String path);
}
