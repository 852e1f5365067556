/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * A value that can sit in a component's property.
 */
public abstract class BValue
  extends BObject
{
  public boolean isSimple()
  {
    return false;
  }

  public BSimple asSimple()
  {
    return (BSimple)this;
  }
}
