/*
 * Checks the /resolve endpoint. It finds a request's target through a resolver type named by the
 * typeSpec parameter, applied to the ord parameter.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import station.TestStation;

public class TypeTargetResolverFilterTest
{
  @Test
  public void theResolverTypeFindsTheTargetOfTheRequest()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // the parameter's value is "station%3AOrdParameterResolver"
    HttpResponse<String> spy = client.get("/resolve?typeSpec=station%253AOrdParameterResolver&ord=spy:/securityDashboard");
    // A typeSpec that is still encoded once after URL decoding resolves all the same, and the page
    // of the requested spy ord is served.
    assertEquals(200, spy.statusCode());
    assertTrue(spy.body().contains("<h1>spy:/securityDashboard</h1>"));
    // For this admin, an ord that reaches the station's Services slot through the resolver is
    // forbidden.
    assertEquals(403, client.get("/resolve?typeSpec=station:OrdParameterResolver&ord=station:%7Cslot:/Services").statusCode());
    // A missing typeSpec, or a type that is not a resolver, is a bad request. A missing ord is
    // 404.
    assertEquals(400, client.get("/resolve?ord=spy:/").statusCode());
    assertEquals(400, client.get("/resolve?typeSpec=baja:Spy&ord=spy:/").statusCode());
    assertEquals(404, client.get("/resolve?typeSpec=station:OrdParameterResolver").statusCode());
  }
}
