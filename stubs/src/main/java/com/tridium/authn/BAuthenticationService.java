/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import java.util.ArrayList;
import java.util.List;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's authentication service: its schemes in order, the first login form scheme being
 * the default, and its login settings.
 */
public class BAuthenticationService
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  public BAuthenticationService(List<BAuthenticationScheme> schemes, boolean strictAuthentication,
                                BSSOConfiguration ssoConfiguration)
  {
    this.schemes = schemes;
    this.strictAuthentication = strictAuthentication;
    this.ssoConfiguration = ssoConfiguration;
  }

  public boolean getStrictAuthentication()
  {
    return strictAuthentication;
  }

  public BSSOConfiguration getSsoConfiguration()
  {
    return ssoConfiguration;
  }

  public List<BAuthenticationScheme> getSupportedSchemes()
  {
    return schemes;
  }

  public BAuthenticationScheme getAuthenticationScheme(String name)
  {
    for (BAuthenticationScheme scheme : schemes)
      if (scheme.getName().equals(name)) return scheme;
    throw new AuthenticationException("Unknown authentication scheme: " + name);
  }

  public List<BAuthenticationScheme> getSchemesWithAgent(Class<?> agent)
  {
    List<BAuthenticationScheme> with = new ArrayList<>();
    for (BAuthenticationScheme scheme : schemes)
      if (scheme.getAgentOn(agent) != null) with.add(scheme);
    return with;
  }

  public BAuthenticationScheme getDefaultSchemeWithAgent(Class<?> agent)
  {
    return getSchemesWithAgent(agent).get(0);
  }

  private final List<BAuthenticationScheme> schemes;
  private final boolean strictAuthentication;
  private final BSSOConfiguration ssoConfiguration;
}
