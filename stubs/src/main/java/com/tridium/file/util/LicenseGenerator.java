/* Stand-in for the host station framework that loads this module. */
package com.tridium.file.util;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;

/**
 * The licence texts the login page links to.
 */
public final class LicenseGenerator
{
  private LicenseGenerator()
  {
  }

  public static BIFile makeLicenseAgreement()
  {
    return BDataFile.resolveModule("//baja/com/tridium/file/util/license.txt");
  }

  public static BIFile makeThirdPartyLicenses()
  {
    return BDataFile.resolveModule("//baja/com/tridium/file/util/thirdPartyLicenses.txt");
  }
}
