/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of a "view:" query: an optional view id and parameters, e.g. "id?a=1&amp;b=2".
 */
public final class ViewQuery
{
  ViewQuery(String body)
  {
    int q = body.indexOf('?');
    String id = q < 0 ? body : body.substring(0, q);
    viewId = id.isEmpty() ? null : id;
    if (q >= 0)
    {
      for (String pair : body.substring(q + 1).split("&"))
      {
        if (pair.isEmpty()) continue;
        int eq = pair.indexOf('=');
        parameters.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
      }
    }
  }

  public String getViewId()
  {
    return viewId;
  }

  public String[] getParameterNames()
  {
    return parameters.keySet().toArray(new String[0]);
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  public Map<String, String> getParameters()
  {
    return parameters;
  }

  private final String viewId;
  private final Map<String, String> parameters = new LinkedHashMap<>();
}
