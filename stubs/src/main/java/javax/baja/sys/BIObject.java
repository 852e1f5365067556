/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * Anything that has a registry type.
 */
public interface BIObject
{
  Type getType();
}
