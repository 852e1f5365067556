/* Stand-in for the host station framework that loads this module. */
package javax.baja.user;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BILoginHTMLForm;

import com.tridium.authn.BAuthenticationService;
import com.tridium.sys.license.BSMANotificationSettings;

/**
 * The station's users, as its settings list them.
 */
public class BUserService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BUserService.class);

  public void addUser(BUser user, String schemeName)
  {
    users.put(user.getUsername(), user);
    schemes.put(user.getUsername(), schemeName);
  }

  /**
   * The user of that name, or null when there is none.
   */
  public BUser getUser(String username)
  {
    return username == null ? null : users.get(username);
  }

  /**
   * The scheme the user logs in with. Unknown names get the default login form scheme, so the
   * answer does not tell which users exist.
   */
  public BAuthenticationScheme getAuthenticationSchemeForUser(String username)
  {
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    String scheme = username == null ? null : schemes.get(username);
    return scheme == null ? authn.getDefaultSchemeWithAgent(BILoginHTMLForm.class) : authn.getAuthenticationScheme(scheme);
  }

  public BSMANotificationSettings getSMANotificationSettings()
  {
    return new BSMANotificationSettings();
  }

  private final Map<String, BUser> users = new LinkedHashMap<>();
  private final Map<String, String> schemes = new LinkedHashMap<>();
}
