/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The password scheme whose login is a SCRAM-SHA-256 exchange.
 */
public class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);

  public BDigestAuthenticationScheme()
  {
    super("DigestScheme");
  }
}
