/* Stand-in for the host station framework that loads this module. */
package javax.baja.security.dashboard;

import javax.baja.sys.BObject;

public final class BSecurityItemStatus
  extends BObject
{
  public static final BSecurityItemStatus securityStatusOK = new BSecurityItemStatus("ok");
  public static final BSecurityItemStatus securityStatusWarning = new BSecurityItemStatus("warning");
  public static final BSecurityItemStatus securityStatusInfo = new BSecurityItemStatus("info");

  private BSecurityItemStatus(String tag)
  {
    this.tag = tag;
  }

  @Override
  public String toString()
  {
    return tag;
  }

  private final String tag;
}
