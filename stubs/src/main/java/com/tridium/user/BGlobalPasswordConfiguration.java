/* Stand-in for the host station framework that loads this module. */
package com.tridium.user;

import javax.baja.sys.BObject;
import javax.baja.user.BPasswordStrength;

public final class BGlobalPasswordConfiguration
  extends BObject
{
  public BGlobalPasswordConfiguration(BPasswordStrength strength)
  {
    this.strength = strength;
  }

  public BPasswordStrength getPasswordStrength()
  {
    return strength;
  }

  private final BPasswordStrength strength;
}
