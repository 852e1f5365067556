/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.owasp.encoder.Encode;

/**
 * Writes a spy page as HTML. Links name spy paths, which the writer turns into /ord/spy: URLs.
 */
public final class SpyWriter
{
  public SpyWriter(PrintWriter out, String path)
  {
    this.out = out;
    this.path = path.endsWith("/") ? path : path + "/";
  }

  public SpyWriter w(String html)
  {
    out.print(html);
    return this;
  }

  /**
   * A link to the spy page at the path.
   */
  public SpyWriter a(String spyPath, String text)
  {
    return w("<a href=\"/ord/spy:" + Encode.forHtmlAttribute(spyPath) + "\">").w(text).w("</a>");
  }

  public SpyWriter startProps()
  {
    return w("<table class='props'>\n");
  }

  public SpyWriter startProps(String title)
  {
    return startProps().w("<tr><th colspan='2'>" + Encode.forHtml(title) + "</th></tr>\n");
  }

  public SpyWriter prop(String name, Object value)
  {
    return w("<tr><td>" + Encode.forHtml(name) + "</td><td>" + value + "</td></tr>\n");
  }

  public SpyWriter endProps()
  {
    return w("</table>\n");
  }

  public SpyWriter startTable(boolean border)
  {
    return w(border ? "<table border='1'>\n" : "<table>\n");
  }

  public SpyWriter th(String html)
  {
    return w("<th>" + html + "</th>");
  }

  public SpyWriter tr(String... cells)
  {
    w("<tr>");
    for (String cell : cells)
      w("<td>" + cell + "</td>");
    return w("</tr>\n");
  }

  public SpyWriter endTable()
  {
    return w("</table>\n");
  }

  String childPath(String name)
  {
    return path + name;
  }

  /**
   * The name with a token that only this station makes, for links that change state.
   */
  public static String addCsrfToken(String name)
  {
    return name + "~" + token(name);
  }

  public static boolean verifyNameAndCsrfToken(String name, String expected)
  {
    return name != null && name.equals(addCsrfToken(expected));
  }

  private static String token(String name)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException | InvalidKeyException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static final byte[] SECRET = new SecureRandom().generateSeed(32);

  private final PrintWriter out;
  private final String path;
}
