/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import java.util.Locale;

import javax.baja.util.Lexicon;

/**
 * Why a login failed; the title and message come from the baja lexicon.
 */
public enum LoginFailureCause
{
  GENERIC,
  SESSION_TIMEOUT,
  INVALID_SSO_SCHEME;

  public String getDefaultFailureTitle(Locale locale)
  {
    return Lexicon.make("baja", locale).get("loginFailureCause." + name() + ".title");
  }

  public String getDefaultFailureMessage(Locale locale)
  {
    return Lexicon.make("baja", locale).get("loginFailureCause." + name() + ".message");
  }
}
