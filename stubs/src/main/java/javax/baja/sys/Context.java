/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * The user, language and facets a piece of work runs with.
 */
public interface Context
{
  BUser getUser();

  String getLanguage();

  default Object getFacet(String name)
  {
    return null;
  }
}
