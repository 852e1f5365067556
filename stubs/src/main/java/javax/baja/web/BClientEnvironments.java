/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.web.mobile.BMobileClientEnvironment;

/**
 * The kinds of client the station tells apart.
 */
public class BClientEnvironments
  extends BComponent
{
  public BClientEnvironments()
  {
    add("mobile", new BMobileClientEnvironment());
  }
}
