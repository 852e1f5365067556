/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.io.IOException;

/**
 * An immutable value with a string encoding.
 */
public abstract class BSimple
  extends BValue
{
  @Override
  public boolean isSimple()
  {
    return true;
  }

  /**
   * Decode a value of the same type from its string encoding.
   */
  public abstract BSimple decodeFromString(String s)
    throws IOException;
}
