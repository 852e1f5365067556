/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that qualify how something is shown or used.
 */
public final class BFacets
  extends BObject
{
  public static BFacets make(String name, String value)
  {
    BFacets facets = new BFacets();
    facets.map.put(name, value);
    return facets;
  }

  public static BFacets make(String name1, BBoolean value1, String name2, BBoolean value2)
  {
    BFacets facets = new BFacets();
    facets.map.put(name1, value1);
    facets.map.put(name2, value2);
    return facets;
  }

  public Object get(String name)
  {
    return map.get(name);
  }

  public boolean getb(String name)
  {
    Object value = map.get(name);
    return value instanceof BBoolean && ((BBoolean)value).getBoolean();
  }

  private final Map<String, Object> map = new HashMap<>();
}
