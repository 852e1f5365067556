/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

/**
 * Slot names escape characters outside [A-Za-z0-9_] as $xx (hex) or $uxxxx.
 */
public final class SlotPath
{
  private SlotPath()
  {
  }

  public static String unescape(String s)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 5 < s.length() && s.charAt(i + 1) == 'u')
      {
        out.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == '$' && i + 2 < s.length())
      {
        out.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }
}
