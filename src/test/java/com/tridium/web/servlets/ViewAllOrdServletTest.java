/*
 * Tests the /views servlet, which lists the views of an ord as JSON, including its Accept header
 * negotiation. It also tests two static helpers. removeDuplicateAgents drops an agent when the web
 * environment translates it into another agent of the same list. writeViewList marks the default
 * view. spyViews looks up the spy view and spy exporter agents from the registry, and defaultIndex
 * reads back which entry is marked def.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tridium.web.WebEnv;
import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.util.Arrays;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.spy.BSpy;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.WebOp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import station.TestStation;

public class ViewAllOrdServletTest
{
  @Test
  public void theViewsOfAnOrdAreListedAsJson()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    HttpResponse<String> views = client.get("/views/spy:/", "Accept", "application/json");
    assertEquals(200, views.statusCode());
    JSONObject json = new JSONObject(views.body());
    assertEquals("spy:/", json.getString("ord"));
    // The first entry is the spy view. Its uri is the /ord/ URL with "|" encoded as %7C, while its
    // ord field keeps the raw form.
    JSONObject view = json.getJSONArray("list").getJSONObject(0);
    assertEquals("SpyView", view.getString("displayName"));
    assertEquals("baja", view.getString("moduleName"));
    assertEquals("SpyView", view.getString("typeName"));
    assertEquals("/ord/spy:/%7Cview:baja:SpyView", view.getString("uri"));
    assertEquals("spy:/|view:baja:SpyView", view.getString("ord"));
    assertTrue(view.getString("icon").startsWith("/ord/"));
    assertTrue(view.getBoolean("def") && view.getBoolean("sv"));

    // 406 is returned for HTML, a look-alike JSON subtype, another vendor type and version 2.
    // Version 1 of the vendor type is accepted, as is application/json above.
    for (String accept : new String[] { "text/html", "application/jsonx", "application/vnd.other+json;version=1",
                                        "application/vnd.views+json;version=2" })
      assertEquals(accept, 406, client.get("/views/spy:/", "Accept", accept).statusCode());
    assertEquals(200, client.get("/views/spy:/", "Accept", "application/vnd.views+json;version=1").statusCode());
  }

  @Test
  public void anAgentIsDroppedOnlyWhenItsTranslationIsAnotherListedAgent()
    throws Exception
  {
    AgentInfo[] spyViews = spyViews();
    WebOp op = new NWebOp(target("spy:/"), null, new StubHttpServletRequest(), new StubHttpServletResponse())
    {
      {
        // The instance initializer swaps in a web environment whose translate maps the exporter
        // (index 1) to the spy view (index 0) and returns every other view unchanged.
        setWebEnv(new WebEnv()
        {
          @Override
          public AgentInfo translate(WebOp op, AgentInfo view)
          {
            return view == spyViews[1] ? spyViews[0] : view;
          }
        });
      }
    };
    AgentList both = new AgentList(Arrays.asList(spyViews));
    // The exporter's translation, the spy view, is in the list, so the exporter is removed and the
    // spy view kept. Alone, its translation is absent, so it stays.
    ViewAllOrdServlet.removeDuplicateAgents(op, both);
    assertEquals(1, both.size());
    assertSame(spyViews[0], both.get(0));
    AgentList alone = new AgentList(Arrays.asList(spyViews[1]));
    ViewAllOrdServlet.removeDuplicateAgents(op, alone);
    assertEquals(1, alone.size());
  }

  @Test
  public void theDefaultIsTheQueriedViewElseTheGivenOneElseTheFirst()
    throws Exception
  {
    AgentList list = new AgentList(Arrays.asList(spyViews()));
    OrdTarget plain = target("spy:/");
    // The given default id picks the exporter at index 1, while an unknown id falls back to the
    // first entry at index 0.
    assertEquals(1, defaultIndex(list, "baja:SpyExporter", plain, plain));
    assertEquals(0, defaultIndex(list, "baja:None", plain, plain));
    NWebOp op = new NWebOp(target("spy:/|view:baja:SpyExporter"), null, new StubHttpServletRequest(), null);
    op.initWebEnv();
    // The op's ord names the exporter view, which wins over the spy view passed as defViewId. The
    // base ord target without the view is passed as the target and the op as the context.
    assertEquals(1, defaultIndex(list, "baja:SpyView", op.getBaseOrdTarget(), op));
  }

  private static int defaultIndex(AgentList list, String defViewId, OrdTarget target, Context cx)
    throws Exception
  {
    StringWriter out = new StringWriter();
    ViewAllOrdServlet.writeViewList(list, BOrd.make("spy:/"), out, defViewId, target, cx);
    JSONArray views = new JSONObject(out.toString()).getJSONArray("list");
    int found = -1;
    for (int i = 0; i < views.length(); i++)
      if (views.getJSONObject(i).optBoolean("def")) found = found == -1 ? i : -2;
    return found;
  }

  /**
   * The spy view and the spy exporter, in that order.
   */
  private static AgentInfo[] spyViews()
    throws Exception
  {
    TestStation.uri();
    // Each registry agent whose id is one of the two is placed at that id's index, and other
    // agents are ignored. An id not found leaves null in its slot.
    AgentList agents = Sys.getRegistry().getAgents(BSpy.TYPE);
    AgentInfo[] views = new AgentInfo[2];
    for (int i = 0; i < agents.size(); i++)
    {
      int at = Arrays.asList("baja:SpyView", "baja:SpyExporter").indexOf(agents.get(i).getAgentId());
      if (at >= 0) views[at] = agents.get(i);
    }
    return views;
  }

  private static OrdTarget target(String ord)
  {
    // Resolution uses the local host with a null context.
    return BOrd.make(ord).resolve(BLocalHost.INSTANCE, null);
  }
}
