/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * Root of the object model. Subclasses that name no type of their own get the type of their class.
 */
public abstract class BObject
  implements BIObject
{
  public Type getType()
  {
    return Sys.loadType(getClass());
  }
}
