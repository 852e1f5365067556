/*
 * Checks the ord servlet in three ways: spy pages served to an admin, a station ord refused with
 * 403, and a direct doGet with stub request and response. The direct call shows that the spy
 * exporter view renders with its title, names the download after fileName, and does not receive
 * the signature parameter. For that test the request attributes niagara.target, niagara.op,
 * niagara.allViewInfos and niagara.viewInfo are set by hand. The view list holds one agent, which
 * returns the exporter instance.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.net.http.HttpResponse;
import java.util.Collections;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.spy.BSpyExporter;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

import org.junit.Test;

import station.TestStation;

public class OrdServletTest
{
  @Test
  public void spyPagesAreServed()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    HttpResponse<String> root = client.get("/ord/spy:/");
    assertEquals(200, root.statusCode());
    assertTrue(root.headers().firstValue("Content-Type").get().startsWith("text/html"));
    assertTrue(root.body().contains("href=\"/ord/spy:/securityDashboard\""));
    HttpResponse<String> page = client.get("/ord/spy:/securityDashboard");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("<h1>spy:/securityDashboard</h1>"));
  }

  @Test
  public void otherTargetsAreRefusedForWantOfALicence()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // %7C encodes the "|" between the station and slot parts of the ord.
    assertEquals(403, client.get("/ord/station:%7Cslot:/Services/WebService").statusCode());
  }

  @Test
  public void theExporterGetsOnlySafeParametersAndTheDownloadIsNamed()
    throws Exception
  {
    TestStation.uri();
    // In the ord query, $20 is a space, which the page title shows as "a b". fileName becomes the
    // download name, and signature should not reach the exporter.
    OrdTarget target = BOrd.make("spy:/|view:baja:SpyExporter?title=a$20b&ve=true&signature=AAAA&fileName=report")
      .resolve(BLocalHost.INSTANCE, null);
    BSpyExporter exporter = new BSpyExporter();
    // The agent needs no permissions and returns the exporter created above, so its properties can
    // be read after the request.
    AgentInfo agent = new AgentInfo()
    {
      public String getAgentId() { return "baja:SpyExporter"; }
      public TypeInfo getAgentType() { return exporter.getType(); }
      public BPermissions getRequiredPermissions() { return BPermissions.none; }
      public BObject getInstance() { return exporter; }
      public String getDisplayName(Context cx) { return "SpyExporter"; }
    };
    StubHttpServletRequest req = new StubHttpServletRequest();
    StubHttpServletResponse resp = new StubHttpServletResponse();
    NWebOp op = new NWebOp(target, null, req, resp);
    op.initWebEnv();
    req.setAttribute("niagara.target", target);
    req.setAttribute("niagara.op", op);
    req.setAttribute("niagara.allViewInfos", new AgentList(Collections.singletonList(agent)));
    req.setAttribute("niagara.viewInfo", agent);

    new OrdServlet().doGet(req, resp);
    assertEquals(200, resp.getStatus());
    assertTrue(resp.getContentType().startsWith("text/html"));
    // The fileName value "report" gets an .html extension in the attachment name.
    assertTrue(resp.getHeader("Content-Disposition").contains("filename=\"report.html\""));
    assertTrue(new String(resp.getBody(), "UTF-8").contains("<title>a b</title>"));
    // The exporter's signature stays empty although the ord query carried one.
    assertEquals("", exporter.get("signature").toString());
  }
}
