/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.mobile;

import java.util.regex.Pattern;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;

public class BMobileClientEnvironment
  extends BComponent
{
  public static final Property userAgentPattern = new Property("userAgentPattern", BString.make(".*(Mobile|Android).*"));

  public BMobileClientEnvironment()
  {
    property(userAgentPattern);
  }

  public boolean matchesUserAgentPattern(String userAgent)
  {
    return Pattern.matches(getString(userAgentPattern.getName()), userAgent);
  }
}
