/* Stand-in for the host station framework that loads this module. */
package javax.baja.user;

import javax.baja.sys.BObject;

/**
 * The rules a new password must meet.
 */
public final class BPasswordStrength
  extends BObject
{
  public BPasswordStrength(int minimumLength, int minimumDigits, int minimumLowerCase,
                           int minimumUpperCase, int minimumSpecial)
  {
    this.minimumLength = minimumLength;
    this.minimumDigits = minimumDigits;
    this.minimumLowerCase = minimumLowerCase;
    this.minimumUpperCase = minimumUpperCase;
    this.minimumSpecial = minimumSpecial;
  }

  public int getMinimumLength() { return minimumLength; }

  public int getMinimumDigits() { return minimumDigits; }

  public int getMinimumLowerCase() { return minimumLowerCase; }

  public int getMinimumUpperCase() { return minimumUpperCase; }

  public int getMinimumSpecial() { return minimumSpecial; }

  private final int minimumLength;
  private final int minimumDigits;
  private final int minimumLowerCase;
  private final int minimumUpperCase;
  private final int minimumSpecial;
}
