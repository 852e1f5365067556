/* Stand-in for the host station framework that loads this module. */
package javax.baja.xml;

public final class XWriter
{
  private XWriter()
  {
  }

  /**
   * Escape the text for XML content, and also for an attribute value when the flag is set.
   */
  public static String safeToString(String s, boolean attribute)
  {
    StringBuilder out = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append(attribute ? "&quot;" : "\""); break;
        case '\'': out.append(attribute ? "&#39;" : "'"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
