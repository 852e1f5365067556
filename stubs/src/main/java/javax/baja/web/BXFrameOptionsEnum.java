/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.BSimple;

/**
 * Who may frame the station's pages: any page, pages of the same origin, or none.
 */
public final class BXFrameOptionsEnum
  extends BSimple
{
  public static final BXFrameOptionsEnum any = new BXFrameOptionsEnum("any", null);
  public static final BXFrameOptionsEnum sameOrigin = new BXFrameOptionsEnum("sameOrigin", "SAMEORIGIN");
  public static final BXFrameOptionsEnum deny = new BXFrameOptionsEnum("deny", "DENY");

  private BXFrameOptionsEnum(String tag, String headerValue)
  {
    this.tag = tag;
    this.headerValue = headerValue;
  }

  /**
   * The X-Frame-Options value, or null when any page may frame.
   */
  public String getHeaderValue()
  {
    return headerValue;
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    for (BXFrameOptionsEnum e : new BXFrameOptionsEnum[] { any, sameOrigin, deny })
      if (e.tag.equals(s.trim())) return e;
    throw new IllegalArgumentException("Not an X-Frame-Options tag: " + s);
  }

  @Override
  public String toString()
  {
    return tag;
  }

  private final String tag;
  private final String headerValue;
}
