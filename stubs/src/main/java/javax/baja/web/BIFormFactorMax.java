/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Marks views made for large screens.
 */
public interface BIFormFactorMax
{
  Type TYPE = Sys.loadType(BIFormFactorMax.class);
}
