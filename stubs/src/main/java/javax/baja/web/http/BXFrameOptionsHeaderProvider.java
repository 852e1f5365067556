/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.Property;
import javax.baja.web.BXFrameOptionsEnum;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * X-Frame-Options; with "any" no header is sent.
 */
public class BXFrameOptionsHeaderProvider
  extends BHttpHeaderProvider
{
  public static final Property xFrameOptions = new Property("xFrameOptions", BXFrameOptionsEnum.sameOrigin);

  public BXFrameOptionsHeaderProvider()
  {
    property(xFrameOptions);
  }

  public BXFrameOptionsEnum getXFrameOptions()
  {
    return (BXFrameOptionsEnum)get(xFrameOptions);
  }

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    String value = getXFrameOptions().getHeaderValue();
    if (value != null)
      resp.setHeader("X-Frame-Options", value);
  }
}
