/*
 * Checks the ord filter in two ways: over HTTP it checks the status returned for bad, unknown and
 * missing ords, and directly it checks that the static fromOrd and toOrd helpers convert between
 * ords and request paths in both directions.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import javax.baja.naming.BOrd;

import org.junit.Test;

import station.TestStation;

public class OrdTargetFilterTest
{
  @Test
  public void badOrdsAreRefusedAndNoOrdGoesToTheHomePage()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // A sql: ord is forbidden and a path without a scheme is a bad request. An ord that does not
    // resolve gets 404, and the body leaves out the resolver's message.
    assertEquals(403, client.get("/ord/sql:x").statusCode());
    assertEquals(400, client.get("/ord/noScheme").statusCode());
    HttpResponse<String> unresolved = client.get("/ord/slot:/Nope");
    assertEquals(404, unresolved.statusCode());
    assertFalse(unresolved.body().contains("Cannot resolve"));
    // A bare /ord redirects to the home ord, spy:/.
    HttpResponse<String> home = client.get("/ord");
    assertEquals(302, home.statusCode());
    assertTrue(home.headers().firstValue("Location").get().endsWith("/ord/spy:/"));
    // An empty text/plain POST to /ord is refused as a bad request.
    assertEquals(400, client.post("/ord", "text/plain", "").statusCode());
  }

  @Test
  public void ordsAndPathsConvertBothWaysKeepingPlus()
    throws Exception
  {
    assertEquals("/ord", OrdTargetFilter.fromOrd(BOrd.NULL));
    // The space and the | are percent-encoded, but the + stays literal. toOrd reverses this, and
    // also decodes %2B to +.
    assertEquals("/ord/spy:/a%20b+c%7Cview:x", OrdTargetFilter.fromOrd(BOrd.make("spy:/a b+c|view:x")));
    assertEquals("spy:/a b+c|view:x", OrdTargetFilter.toOrd("spy:/a%20b+c%7Cview:x").toString());
    assertEquals("spy:/a+b", OrdTargetFilter.toOrd("spy:/a%2Bb").toString());
    // An empty path turns into the null ord.
    assertTrue(OrdTargetFilter.toOrd("").isNull());
  }
}
