/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * A station service, looked up by type through Sys.
 */
public interface BIService
  extends BIObject
{
}
