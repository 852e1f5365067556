/* Stand-in for the host station framework that loads this module. */
package javax.baja.security;

import javax.baja.sys.BObject;

/**
 * A set of permissions: r, w, i for operator read, write, invoke and R, W, I for admin read,
 * write, invoke. A super user holds them all.
 */
public final class BPermissions
  extends BObject
{
  public static final BPermissions none = new BPermissions("", false);
  public static final BPermissions operatorRead = new BPermissions("r", false);
  public static final BPermissions all = new BPermissions("rwiRWI", true);

  public static BPermissions make(String chars)
  {
    return new BPermissions(chars, false);
  }

  private BPermissions(String chars, boolean superUser)
  {
    this.chars = chars;
    this.superUser = superUser;
  }

  public boolean has(BPermissions required)
  {
    if (superUser) return true;
    for (char c : required.chars.toCharArray())
      if (chars.indexOf(c) < 0) return false;
    return !required.superUser;
  }

  public boolean isSuperUser()
  {
    return superUser;
  }

  @Override
  public String toString()
  {
    return superUser ? "super user" : chars;
  }

  private final String chars;
  private final boolean superUser;
}
