/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Any header by name and value, added to the providers as a dynamic child.
 */
public class BGenericHttpHeaderProvider
  extends BHttpHeaderProvider
{
  public static final Property headerName = new Property("headerName", BString.make(""));
  public static final Property headerValue = new Property("headerValue", BString.make(""));

  public BGenericHttpHeaderProvider()
  {
    property(headerName);
    property(headerValue);
  }

  public String getHeaderName()
  {
    return getString(headerName.getName());
  }

  public String getHeaderValue()
  {
    return getString(headerValue.getName());
  }

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    resp.setHeader(getHeaderName(), getHeaderValue());
  }
}
