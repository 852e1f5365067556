/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import javax.baja.sys.BObject;

/**
 * How the login pages offer single sign-on.
 */
public final class BSSOConfiguration
  extends BObject
{
  public BSSOConfiguration(boolean autoAttemptSingleSignOn, boolean ignoreAutoSSOIfUserCookiePresent,
                           boolean displaySSOSchemesOnLoginPage, String rememberMyChoiceDomain)
  {
    this.autoAttemptSingleSignOn = autoAttemptSingleSignOn;
    this.ignoreAutoSSOIfUserCookiePresent = ignoreAutoSSOIfUserCookiePresent;
    this.displaySSOSchemesOnLoginPage = displaySSOSchemesOnLoginPage;
    this.rememberMyChoiceDomain = rememberMyChoiceDomain;
  }

  public boolean getAutoAttemptSingleSignOn() { return autoAttemptSingleSignOn; }

  public boolean getIgnoreAutoSSOIfUserCookiePresent() { return ignoreAutoSSOIfUserCookiePresent; }

  public boolean getDisplaySSOSchemesOnLoginPage() { return displaySSOSchemesOnLoginPage; }

  public String getRememberMyChoiceDomain() { return rememberMyChoiceDomain; }

  private final boolean autoAttemptSingleSignOn;
  private final boolean ignoreAutoSSOIfUserCookiePresent;
  private final boolean displaySSOSchemesOnLoginPage;
  private final String rememberMyChoiceDomain;
}
