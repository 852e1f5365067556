/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.http.BHttpHeaderProviders;

/**
 * The station's web service: the settings of the web module.
 */
public class BWebService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BWebService.class);

  public static final Property favicon = new Property("favicon", BOrd.NULL);
  public static final Property rememberUserIdCookie = new Property("rememberUserIdCookie", BBoolean.TRUE);
  public static final Property allowUsernameAutocomplete = new Property("allowUsernameAutocomplete", BBoolean.TRUE);
  public static final Property showStackTrace = new Property("showStackTrace", BBoolean.FALSE);

  public BWebService()
  {
    property(favicon);
    property(rememberUserIdCookie);
    property(allowUsernameAutocomplete);
    property(showStackTrace);
    property(new Property("httpHeaderProviders", new BHttpHeaderProviders()));
    property(new Property("clientEnvironments", new BClientEnvironments()));
  }

  public boolean getRememberUserIdCookie()
  {
    return getBoolean(rememberUserIdCookie.getName());
  }

  public boolean getAllowUsernameAutocomplete()
  {
    return getBoolean(allowUsernameAutocomplete.getName());
  }

  public boolean getShowStackTrace()
  {
    return getBoolean(showStackTrace.getName());
  }

  public BHttpHeaderProviders getHttpHeaderProviders()
  {
    return (BHttpHeaderProviders)get("httpHeaderProviders");
  }

  public BClientEnvironments getClientEnvironments()
  {
    return (BClientEnvironments)get("clientEnvironments");
  }

  public WebStartConfig getWebStartConfig()
  {
    return new WebStartConfig();
  }

  /**
   * The web feature of the station's licence; this station holds none, so it grants nothing.
   */
  public Feature getLicenseFeature()
  {
    return new Feature("web");
  }

  /**
   * How the station deploys its desktop client.
   */
  public static final class WebStartConfig
  {
    public boolean getWebStartEnabled()
    {
      return true;
    }
  }
}
