/*
 * Checks view selection for ord requests. Over HTTP it checks the refusal of a view the user lacks
 * permission for, and the fall back to the default view for an unknown view id. Through filter()
 * it runs ViewFilter directly on a stub request built for a named user, then reads the request
 * attributes the filter leaves behind.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tridium.web.servlets.NWebOp;
import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.net.http.HttpResponse;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;

import org.junit.Test;

import station.TestStation;

public class ViewFilterTest
{
  @Test
  public void aViewNeedsItsPermissionsAndAnUnknownIdGetsTheDefault()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("operator", "Operator.Pass1");
    // The operator lacks the permissions of the SpyExporter view, so that view is forbidden.
    assertEquals(403, client.get("/ord/spy:/%7Cview:baja:SpyExporter").statusCode());
    // An unknown view id does not fail; the default view of the spy ord is served.
    HttpResponse<String> fallback = client.get("/ord/spy:/%7Cview:nosuch");
    assertEquals(200, fallback.statusCode());
    assertTrue(fallback.body().contains("<h1>spy:/</h1>"));
  }

  @Test
  public void aRequestedViewIsChosenFromAllViewsAndKeptOnlyWhenPermitted()
    throws Exception
  {
    StubHttpServletRequest admin = filter("admin", "spy:/|view:baja:SpyExporter");
    // For admin the requested view becomes the chosen view. The list of all views the filter
    // stores does not include it.
    assertEquals("baja:SpyExporter", ((AgentInfo)admin.getAttribute("niagara.viewInfo")).getAgentId());
    AgentList listed = (AgentList)admin.getAttribute("niagara.allViewInfos");
    for (int i = 0; i < listed.size(); i++)
      assertNotEquals("baja:SpyExporter", listed.get(i).getAgentId());

    StubHttpServletRequest operator = filter("operator", "spy:/|view:baja:SpyExporter");
    // For the operator no view is chosen, and the permission the view needs is stored as "rR".
    assertNull(operator.getAttribute("niagara.viewInfo"));
    assertEquals("rR", operator.getAttribute("niagara.viewInfoRequiredPerm").toString());
  }

  /**
   * Resolves the ord as the named user, then builds and initialises an NWebOp for it. The target
   * and op are set as request attributes before the filter runs. The chain is empty, so the
   * request keeps only what the filter itself sets.
   */
  private static StubHttpServletRequest filter(String user, String ord)
    throws Exception
  {
    TestStation.uri();
    BasicContext cx = new BasicContext(((BUserService)Sys.getService(BUserService.TYPE)).getUser(user), null);
    OrdTarget target = BOrd.make(ord).resolve(BLocalHost.INSTANCE, cx);
    StubHttpServletRequest req = new StubHttpServletRequest();
    NWebOp op = new NWebOp(target, null, req, new StubHttpServletResponse());
    op.initWebEnv();
    req.setAttribute("niagara.target", target);
    req.setAttribute("niagara.op", op);
    new ViewFilter().doFilter(req, new StubHttpServletResponse(), (q, r) -> { });
    return req;
  }
}
