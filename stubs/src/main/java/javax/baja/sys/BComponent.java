/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the station's component tree: named properties holding values, some of them child
 * components.
 */
public class BComponent
  extends BValue
{
  public Property getProperty(String name)
  {
    return slots.get(name);
  }

  public BValue get(Property property)
  {
    return get(property.getName());
  }

  /**
   * The value of the named property, or null if there is no such property.
   */
  public BValue get(String name)
  {
    return values.get(name);
  }

  public void set(Property property, BValue value, Context cx)
  {
    set(property.getName(), value);
  }

  public void set(String name, BValue value)
  {
    if (!slots.containsKey(name))
      throw new IllegalArgumentException("No property " + name + " on " + getName());
    values.put(name, value);
    adopt(name, value);
  }

  /**
   * Add a dynamic property.
   */
  public Property add(String name, BValue value)
  {
    return declare(new Property(name, value, true), value);
  }

  public SlotCursor<Property> getProperties()
  {
    return new SlotCursor<>(this, new ArrayList<>(slots.values()).iterator());
  }

  public Property[] getDynamicPropertiesArray()
  {
    List<Property> dynamic = new ArrayList<>();
    for (Property p : slots.values())
      if (p.isDynamic()) dynamic.add(p);
    return dynamic.toArray(new Property[0]);
  }

  public String getName()
  {
    return name;
  }

  public String getDisplayName(Context cx)
  {
    return name;
  }

  /**
   * The slot path from the station root, e.g. "/Services/WebService".
   */
  public String toPathString()
  {
    if (parent == null) return "/";
    String parentPath = parent.toPathString();
    return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
  }

  /**
   * Declare a frozen property with its default value.
   */
  protected final Property property(Property property)
  {
    return declare(property, property.getDefaultValue());
  }

  protected final boolean getBoolean(String name)
  {
    return ((BBoolean)get(name)).getBoolean();
  }

  protected final String getString(String name)
  {
    return String.valueOf(get(name));
  }

  private Property declare(Property property, BValue value)
  {
    slots.put(property.getName(), property);
    values.put(property.getName(), value);
    adopt(property.getName(), value);
    return property;
  }

  private void adopt(String name, BValue value)
  {
    if (value instanceof BComponent)
    {
      ((BComponent)value).parent = this;
      ((BComponent)value).name = name;
    }
  }

  private final Map<String, Property> slots = new LinkedHashMap<>();
  private final Map<String, BValue> values = new LinkedHashMap<>();
  private BComponent parent;
  private String name = "station";
}
