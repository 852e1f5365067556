/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An absolute point in time, in milliseconds since the epoch.
 */
public final class BAbsTime
  extends BSimple
{
  public static final BAbsTime DEFAULT = new BAbsTime(0);

  public static BAbsTime now()
  {
    return new BAbsTime(System.currentTimeMillis());
  }

  public static BAbsTime make(long millis)
  {
    return new BAbsTime(millis);
  }

  private BAbsTime(long millis)
  {
    this.millis = millis;
  }

  public long getMillis()
  {
    return millis;
  }

  /**
   * The time from this instant to the given one.
   */
  public BRelTime delta(BAbsTime to)
  {
    return new BRelTime(to.millis - millis);
  }

  public String toDateString(Context cx)
  {
    return new SimpleDateFormat("d-MMM-yyyy", locale(cx)).format(new Date(millis));
  }

  public String toString(BFacets facets)
  {
    String pattern = "d-MMM-yyyy HH:mm" + (facets.getb("showSeconds") ? ":ss" : "") +
      (facets.getb("showMilliseconds") ? ".SSS" : "");
    return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
  }

  /**
   * This stub decodes a plain count of epoch milliseconds, unlike Niagara, whose BAbsTime string
   * encoding is an ISO 8601 timestamp with a zone offset.
   */
  @Override
  public BSimple decodeFromString(String s)
  {
    return make(Long.parseLong(s.trim()));
  }

  @Override
  public String toString()
  {
    return new SimpleDateFormat("d-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
  }

  private static Locale locale(Context cx)
  {
    return cx == null || cx.getLanguage() == null ? Locale.ENGLISH : Locale.forLanguageTag(cx.getLanguage());
  }

  private final long millis;
}
