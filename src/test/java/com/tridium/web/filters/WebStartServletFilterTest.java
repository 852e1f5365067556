/*
 * Checks that the web-start filter lets through only whole allowed paths under /webstart and /wb
 * and refuses every other path there with 403. Over HTTP the allowed paths go on to the login
 * redirect. Through status(), the filter runs alone with an empty chain.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.net.URI;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import station.TestStation;

public class WebStartServletFilterTest
{
  @Test
  public void unknownWebStartPathsAreRefused()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // Unknown paths under either prefix get 403 and the denial text.
    for (String path : new String[] { "/webstart/x", "/wb/x" })
    {
      HttpResponse<String> resp = client.get(path);
      assertEquals(403, resp.statusCode());
      assertTrue(resp.body().contains("Access to this resource is denied."));
    }
    // allowed paths go on to the login
    assertEquals(302, client.get("/webstart/nwl").statusCode());
    assertEquals(302, client.get("/wb/policy").statusCode());
  }

  @Test
  public void onlyWholeAllowedPathsPass()
    throws Exception
  {
    // Whole allowed names, files under allowed directories, and a path outside both prefixes all
    // pass.
    for (String path : new String[] { "/webstart/nwl_download", "/webstart/NiagaraWebLauncher-x86.msi", "/webstart/jxbrowser-linux.jar",
                                      "/wb/module/baja.jar", "/wb/bin/x.dll", "/wb/webstartlex", "/ord/wb/x" })
      assertEquals(path, HttpServletResponse.SC_OK, status(path));
    // Extra characters after an allowed name, a path under an allowed file name, a module path
    // that is not a jar, and the bare /wb/ are all refused.
    for (String path : new String[] { "/webstart/nwlx", "/webstart/webstartparams/x", "/wb/policyx", "/wb/module/x", "/wb/" })
      assertEquals(path, HttpServletResponse.SC_FORBIDDEN, status(path));
  }

  /**
   * Runs only the filter, with a chain that does nothing. A path that passes leaves the response
   * status as it was, and the tests expect that status to be 200.
   */
  private static int status(String path)
    throws Exception
  {
    StubHttpServletRequest req = new StubHttpServletRequest();
    req.setRequestURI(new URI(path));
    StubHttpServletResponse resp = new StubHttpServletResponse();
    new WebStartServletFilter().doFilter(req, resp, (rq, rs) -> { });
    return resp.getStatus();
  }
}
