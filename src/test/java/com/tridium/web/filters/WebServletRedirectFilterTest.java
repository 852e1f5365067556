/*
 * Checks that an ord naming the WebServlet component is redirected to that component's servlet
 * path. The view id is carried as viewid, ahead of the request's own query.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import station.TestStation;

public class WebServletRedirectFilterTest
{
  @Test
  public void theWebServletComponentRedirectsToItsServletWithTheViewQuery()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("operator", "Operator.Pass1");
    HttpResponse<String> redirect = client.get("/ord/station:%7Cslot:/WebServlet%7Cview:x?a=1");
    assertEquals(302, redirect.statusCode());
    assertTrue(redirect.headers().firstValue("Location").get().endsWith("/sessionTimeout?viewid=x&a=1"));
  }
}
