/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.security;

import java.security.BasicPermission;

public final class NiagaraBasicPermission
  extends BasicPermission
{
  public NiagaraBasicPermission(String name)
  {
    super(name);
  }
}
