/* Stand-in for the host station framework that loads this module. */
package javax.baja.security.dashboard;

import javax.baja.sys.BIObject;
import javax.baja.util.Lexicon;

/**
 * Makes dashboard items whose texts come from the lexicon of the provider's module.
 */
public final class SecurityDashboardItemBuilder
{
  public SecurityDashboardItemBuilder(BIObject provider)
  {
    lex = Lexicon.make(provider.getType().getModuleName());
  }

  public SecurityDashboardItem make(BSecurityItemStatus status)
  {
    return new SecurityDashboardItem(lex, status);
  }

  public SecurityDashboardItem makeOk(String summaryKey, String descriptionKey)
  {
    return make(BSecurityItemStatus.securityStatusOK).withSummary(summaryKey).withDescription(descriptionKey);
  }

  public SecurityDashboardItem makeWarning(String summaryKey, String descriptionKey)
  {
    return makeWarning().withSummary(summaryKey).withDescription(descriptionKey);
  }

  public SecurityDashboardItem makeWarning()
  {
    return make(BSecurityItemStatus.securityStatusWarning);
  }

  public SecurityDashboardItem makeInfo()
  {
    return make(BSecurityItemStatus.securityStatusInfo);
  }

  private final Lexicon lex;
}
