/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;

/**
 * A component of the station that is served at its own servlet path.
 */
public class BWebServlet
  extends BComponent
{
  public static final Property servletName = new Property("servletName", BString.make(""));

  public BWebServlet()
  {
    property(servletName);
  }

  public String getServletName()
  {
    return getString(servletName.getName());
  }
}
