/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.Base64;

/**
 * A value holding raw bytes.
 */
public final class BBlob
  extends BSimple
{
  public static BBlob make(byte[] bytes)
  {
    return new BBlob(bytes.clone());
  }

  private BBlob(byte[] bytes)
  {
    this.bytes = bytes;
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    return new BBlob(Base64.getDecoder().decode(s));
  }

  @Override
  public String toString()
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private final byte[] bytes;
}
