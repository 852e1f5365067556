/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.http;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Content-Security-Policy: one directive per property, named from the property in kebab case.
 * The last violation report the station received is kept in violationText.
 */
public class BCspHeaderProvider
  extends BHttpHeaderProvider
{
  public static final Property defaultSrc = new Property("defaultSrc", BString.make("'self'"));
  public static final Property scriptSrc = new Property("scriptSrc", BString.make("'self' 'unsafe-inline'"));
  public static final Property styleSrc = new Property("styleSrc", BString.make("'self' 'unsafe-inline'"));
  public static final Property imgSrc = new Property("imgSrc", BString.make("'self' data:"));
  public static final Property frameAncestors = new Property("frameAncestors", BString.make("'self'"));
  public static final Property reportUri = new Property("reportUri", BString.make("/cspReport"));
  public static final Property violationText = new Property("violationText", BString.make(""));

  public BCspHeaderProvider()
  {
    for (Property p : getDirectiveProperties())
      property(p);
    property(violationText);
  }

  public static Property[] getDirectiveProperties()
  {
    return new Property[] { defaultSrc, scriptSrc, styleSrc, imgSrc, frameAncestors, reportUri };
  }

  public void setViolationText(String text)
  {
    set(violationText.getName(), BString.make(text));
  }

  @Override
  public void applyHeaders(HttpServletRequest req, HttpServletResponse resp)
  {
    StringBuilder policy = new StringBuilder();
    for (Property p : getDirectiveProperties())
    {
      String value = get(p).toString();
      if (value.isEmpty()) continue;
      if (policy.length() > 0) policy.append("; ");
      policy.append(p.getName().replaceAll("([A-Z])", "-$1").toLowerCase()).append(' ').append(value);
    }
    resp.setHeader("Content-Security-Policy", policy.toString());
  }
}
