/* Stand-in for the host station framework that loads this module. */
package com.tridium.sys.license;

import javax.baja.sys.BObject;

/**
 * How the login page tells of the software maintenance expiration.
 */
public final class BSMANotificationSettings
  extends BObject
{
  public boolean getEnabled() { return true; }

  public int getExpirationReminder() { return 30; }

  public boolean getShowExpirationReminder() { return true; }

  public boolean getShowExpirationDate() { return true; }
}
