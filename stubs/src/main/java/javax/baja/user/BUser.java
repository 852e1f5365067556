/* Stand-in for the host station framework that loads this module. */
package javax.baja.user;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;

/**
 * A station user as the station's settings describe it.
 */
public final class BUser
  extends BObject
{
  public BUser(String username, String password, BPermissions permissions, BOrd homePage)
  {
    this.username = username;
    this.password = password;
    this.permissions = permissions;
    this.homePage = homePage;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public BPermissions getPermissions()
  {
    return permissions;
  }

  public BOrd getHomePage()
  {
    return homePage;
  }

  @Override
  public String toString()
  {
    return username;
  }

  private final String username;
  private final String password;
  private final BPermissions permissions;
  private final BOrd homePage;
}
