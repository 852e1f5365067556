/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.sys.BIObject;

/**
 * A way of presenting views to a kind of client.
 */
public interface BIWebProfile
  extends BIObject
{
}
