/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.js;

import java.util.List;

/**
 * Where the browser finds a type's script and its built packages.
 */
public final class JsInfo
{
  public JsInfo(String jsId, List<String> builtJsIds)
  {
    this.jsId = jsId;
    this.builtJsIds = builtJsIds;
  }

  public String getJsId()
  {
    return jsId;
  }

  public boolean hasBuiltJs()
  {
    return !builtJsIds.isEmpty();
  }

  public List<String> getBuiltJsIds()
  {
    return builtJsIds;
  }

  private final String jsId;
  private final List<String> builtJsIds;
}
