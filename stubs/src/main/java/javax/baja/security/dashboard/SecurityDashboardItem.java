/* Stand-in for the host station framework that loads this module. */
package javax.baja.security.dashboard;

import javax.baja.util.Lexicon;

/**
 * One line of the security dashboard: a status, a summary and a description, taken from the
 * provider's lexicon.
 */
public final class SecurityDashboardItem
{
  SecurityDashboardItem(Lexicon lex, BSecurityItemStatus status)
  {
    this.lex = lex;
    this.status = status;
  }

  public SecurityDashboardItem withSummary(String key, Object... args)
  {
    summary = lex.getText(key, args);
    return this;
  }

  public SecurityDashboardItem withDescription(String key)
  {
    description = lex.get(key);
    return this;
  }

  public BSecurityItemStatus getStatus()
  {
    return status;
  }

  public String getSummary()
  {
    return summary;
  }

  public String getDescription()
  {
    return description;
  }

  private final Lexicon lex;
  private final BSecurityItemStatus status;
  private String summary;
  private String description;
}
