/* Stand-in for the host station framework that loads this module. */
package javax.baja.security.dashboard;

import java.util.List;

import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

/**
 * An agent that tells the security dashboard about the object it is an agent on.
 */
public interface BISecurityDashboardItemProvider
{
  void setSecurityDashboardItemsSource(BIObject source);

  int getSecurityDashboardItemsVersion();

  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);
}
