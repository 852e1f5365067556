/* Stand-in for the host station framework that loads this module. */
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil
{
  private TextUtil()
  {
  }

  /**
   * Split at every occurrence of the separator, keeping empty parts.
   */
  public static String[] split(String s, char separator)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == separator)
      {
        parts.add(s.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }
}
