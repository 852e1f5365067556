/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.owasp.encoder.Encode;

/**
 * A page with child pages; it lists them as links.
 */
public class SpyDir
  extends Spy
{
  public void add(String name, Spy spy)
  {
    children.put(name, spy);
  }

  public void remove(String name)
  {
    children.remove(name);
  }

  @Override
  public Spy find(String name)
  {
    return children.get(name);
  }

  @Override
  public void write(SpyWriter out)
    throws Exception
  {
    out.startProps();
    for (String name : children.keySet())
      out.w("<tr><td>").a(out.childPath(name), Encode.forHtml(name)).w("</td></tr>");
    out.endProps();
  }

  private final Map<String, Spy> children = new ConcurrentSkipListMap<>();
}
