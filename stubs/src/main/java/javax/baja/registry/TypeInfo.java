/* Stand-in for the host station framework that loads this module. */
package javax.baja.registry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * What the registry knows of a type: its module, its name and its class.
 */
public class TypeInfo
{
  protected TypeInfo(Class<?> cls, String moduleName)
  {
    this.cls = cls;
    this.moduleName = moduleName;
    String simple = cls.getSimpleName();
    boolean prefixed = simple.length() > 1 && simple.charAt(0) == 'B' && Character.isUpperCase(simple.charAt(1));
    this.typeName = prefixed ? simple.substring(1) : simple;
  }

  public boolean is(TypeInfo type)
  {
    return type != null && type.cls.isAssignableFrom(cls);
  }

  /**
   * The type's shared INSTANCE if it declares one, else a new instance.
   */
  public BObject getInstance()
  {
    try
    {
      try
      {
        Field instance = cls.getField("INSTANCE");
        if (Modifier.isStatic(instance.getModifiers()) && cls.isInstance(instance.get(null)))
          return (BObject)instance.get(null);
      }
      catch (NoSuchFieldException e)
      {
        // no shared instance
      }
      Constructor<?> ctor = cls.getDeclaredConstructor();
      ctor.setAccessible(true);
      return (BObject)ctor.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make an instance of " + this, e);
    }
  }

  public String getModuleName()
  {
    return moduleName;
  }

  public String getTypeName()
  {
    return typeName;
  }

  /**
   * Types here carry no icon of their own.
   */
  public BIcon getIcon(Context cx)
  {
    return null;
  }

  public boolean isAbstract()
  {
    return cls.isInterface() || Modifier.isAbstract(cls.getModifiers());
  }

  public Class<?> getTypeClass()
  {
    return cls;
  }

  @Override
  public String toString()
  {
    return moduleName + ":" + typeName;
  }

  private final Class<?> cls;
  private final String moduleName;
  private final String typeName;
}
