/* Stand-in for the host station framework that loads this module. */
package javax.baja.authn;

import java.util.Optional;

/**
 * A single sign-on scheme: the login starts by sending the browser to the scheme's login URL.
 */
public class BSSOAuthenticationScheme
  extends BAuthenticationScheme
{
  public BSSOAuthenticationScheme(String name, String loginButtonText, String loginRedirectURL, String helpHTML)
  {
    super(name);
    this.loginButtonText = loginButtonText;
    this.loginRedirectURL = loginRedirectURL;
    this.helpHTML = helpHTML;
  }

  public String getLoginButtonText()
  {
    return loginButtonText;
  }

  public Optional<String> getHelpHTML()
  {
    return Optional.ofNullable(helpHTML);
  }

  public String getLoginRedirectURL()
  {
    return loginRedirectURL;
  }

  private final String loginButtonText;
  private final String loginRedirectURL;
  private final String helpHTML;
}
