/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds one security header to responses while enabled.
 */
public abstract class BHttpHeaderProvider
  extends BComponent
{
  public static final Property enabled = new Property("enabled", BBoolean.TRUE);

  protected BHttpHeaderProvider()
  {
    property(enabled);
  }

  public boolean getEnabled()
  {
    return getBoolean(enabled.getName());
  }

  public abstract void applyHeaders(HttpServletRequest req, HttpServletResponse resp);
}
