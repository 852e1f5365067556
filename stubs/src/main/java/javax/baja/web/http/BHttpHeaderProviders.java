/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web service's header providers: the four security headers and any generic headers added as
 * dynamic children. While disabled, no header is added.
 */
public class BHttpHeaderProviders
  extends BHttpHeaderProvider
{
  public BHttpHeaderProviders()
  {
    property(new Property("contentSecurityPolicy", new BCspHeaderProvider()));
    property(new Property("xContentTypeOptions", new BXContentTypeOptionsHeaderProvider()));
    property(new Property("xFrameOptions", new BXFrameOptionsHeaderProvider()));
    property(new Property("xXssProtection", new BXXssProtectionHeaderProvider()));
  }

  public BCspHeaderProvider getContentSecurityPolicy()
  {
    return (BCspHeaderProvider)get("contentSecurityPolicy");
  }

  public BXContentTypeOptionsHeaderProvider getXContentTypeOptions()
  {
    return (BXContentTypeOptionsHeaderProvider)get("xContentTypeOptions");
  }

  public BXFrameOptionsHeaderProvider getXFrameOptions()
  {
    return (BXFrameOptionsHeaderProvider)get("xFrameOptions");
  }

  public BXXssProtectionHeaderProvider getXXssProtection()
  {
    return (BXXssProtectionHeaderProvider)get("xXssProtection");
  }

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    if (!getEnabled()) return;
    SlotCursor<Property> cursor = getProperties();
    while (cursor.next(BHttpHeaderProvider.class))
    {
      BValue provider = cursor.get();
      if (((BHttpHeaderProvider)provider).getEnabled())
        ((BHttpHeaderProvider)provider).applyHeaders(req, resp);
    }
  }
}
