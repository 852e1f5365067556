/* Stand-in for the host station framework that loads this module. */
package station;

import javax.baja.agent.AgentList;
import javax.baja.security.dashboard.BISecurityDashboardItemProvider;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
 * The station's security dashboard: each service is handed to its dashboard item providers, and
 * their items are listed.
 */
public final class SecurityDashboardSpy
  extends Spy
{
  @Override
  public void write(SpyWriter out)
  {
    out.startTable(true).w("<tr>").th("Status").th("Summary").th("Description").w("</tr>");
    SlotCursor<Property> services = ((BComponent)Sys.getStation().get("Services")).getProperties();
    while (services.next(BIService.class))
    {
      BIService service = (BIService)services.get();
      AgentList agents = Sys.getRegistry().getAgents(service.getType());
      for (int i = 0; i < agents.size(); i++)
      {
        Object agent = agents.get(i).getInstance();
        if (!(agent instanceof BISecurityDashboardItemProvider)) continue;
        BISecurityDashboardItemProvider provider = (BISecurityDashboardItemProvider)agent;
        provider.setSecurityDashboardItemsSource(service);
        for (SecurityDashboardItem item : provider.getSecurityDashboardItems(null))
          out.tr(item.getStatus().toString(), Encode.forHtml(item.getSummary()), Encode.forHtml(item.getDescription()));
      }
    }
    out.endTable();
  }
}
