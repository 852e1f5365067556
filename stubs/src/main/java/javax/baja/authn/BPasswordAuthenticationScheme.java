/* Stand-in for the host station framework that loads this module. */
package javax.baja.authn;

import com.tridium.user.BGlobalPasswordConfiguration;

/**
 * A scheme in which users log in with a password.
 */
public abstract class BPasswordAuthenticationScheme
  extends BAuthenticationScheme
{
  protected BPasswordAuthenticationScheme(String name)
  {
    super(name);
  }

  public BGlobalPasswordConfiguration getGlobalPasswordConfiguration()
  {
    return configuration;
  }

  public static void setGlobalPasswordConfiguration(BGlobalPasswordConfiguration config)
  {
    configuration = config;
  }

  private static BGlobalPasswordConfiguration configuration;
}
