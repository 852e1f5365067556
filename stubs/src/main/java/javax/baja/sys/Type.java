/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import javax.baja.registry.TypeInfo;

/**
 * A loaded type; Sys.loadType makes one per class.
 */
public final class Type
  extends TypeInfo
{
  Type(Class<?> cls, String moduleName)
  {
    super(cls, moduleName);
  }

  public TypeInfo getTypeInfo()
  {
    return this;
  }
}
