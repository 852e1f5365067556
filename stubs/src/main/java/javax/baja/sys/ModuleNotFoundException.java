/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

public class ModuleNotFoundException
  extends RuntimeException
{
  public ModuleNotFoundException(String moduleName)
  {
    super("Module not found: " + moduleName);
    this.moduleName = moduleName;
  }

  public String getModuleName()
  {
    return moduleName;
  }

  private final String moduleName;
}
