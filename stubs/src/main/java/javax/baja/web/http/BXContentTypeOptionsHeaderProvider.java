/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BXContentTypeOptionsHeaderProvider
  extends BHttpHeaderProvider
{
  public static final Property value = new Property("value", BString.make("nosniff"));

  public BXContentTypeOptionsHeaderProvider()
  {
    property(value);
  }

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    resp.setHeader("X-Content-Type-Options", getString(value.getName()));
  }
}
