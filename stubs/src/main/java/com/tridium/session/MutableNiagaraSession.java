/* Stand-in for the host station framework that loads this module. */
package com.tridium.session;

/**
 * A session whose ids may be changed.
 */
public interface MutableNiagaraSession
  extends NiagaraSession
{
  void setSuperId(String superId);
}
