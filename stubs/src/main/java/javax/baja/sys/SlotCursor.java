/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.Iterator;

/**
 * Walks the properties of a component; get() answers the current property's value.
 */
public final class SlotCursor<T extends Property>
{
  SlotCursor(BComponent component, Iterator<T> slots)
  {
    this.component = component;
    this.slots = slots;
  }

  /**
   * Move to the next property whose value is an instance of the class.
   */
  public boolean next(Class<?> cls)
  {
    while (slots.hasNext())
    {
      current = slots.next();
      if (cls.isInstance(component.get(current)))
        return true;
    }
    current = null;
    return false;
  }

  public BValue get()
  {
    return component.get(current);
  }

  private final BComponent component;
  private final Iterator<T> slots;
  private T current;
}
