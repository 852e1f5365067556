package com.tridium.web.session;

import com.tridium.session.MutableNiagaraSession;

import java.util.Set;

/**
 * NiagaraWebSession is the interface which defines a web session.
 * A web session includes an ID and a list of attributes.  The attributes
 * can be any arbitrary Java object.
 *
 */
public interface NiagaraWebSession extends MutableNiagaraSession
{
  //region Attributes
  /**
   * Get the attribute keyset.
   */
  Set<String> getAttributeKeys();

  /**
   * Get an attribute.
   */
  <V> V getAttribute(String key);

  /**
   * Set an attribute.
   */
  Object setAttribute(String key, Object value);

  /**
   * Remove an attribute.
   */
  <V> V removeAttribute(String key);
//endregion

  /**
   * Check if the NiagaraWebSession is valid.
   */
  boolean isValid();
}
