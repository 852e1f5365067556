/* Stand-in for the host station framework that loads this module. */
package com.tridium.sys.license;

import java.util.Optional;

/**
 * The station's licence manager. This station holds no licence, so there is no maintenance
 * expiration for any vendor.
 */
public final class NLicenseManager
{
  public Optional<Long> getLicenseMaintenanceExpiration(String vendor)
  {
    return Optional.empty();
  }
}
