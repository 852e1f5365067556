/*
 * Checks the default servlet's fixed responses: a robots.txt that disallows every crawler, and a
 * favicon.ico equal to the web module's bundled icon resource. It then drives the servlet directly
 * with a stub request and response. That part shows that a favicon property naming a CSS file
 * yields an empty body.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.junit.Test;

import station.TestStation;

public class DefaultServletTest
{
  @Test
  public void robotsAndFaviconAreServed()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    HttpResponse<String> robots = client.get("/robots.txt");
    assertEquals(200, robots.statusCode());
    // Only the media type is compared; any charset parameter after ";" is cut off.
    assertEquals("text/plain", robots.headers().firstValue("Content-Type").get().split(";")[0]);
    assertEquals("User-agent: *\nDisallow: /\n", robots.body());

    // A byte-array body handler keeps the binary icon intact for the exact comparison below.
    HttpResponse<byte[]> favicon = java.net.http.HttpClient.newHttpClient().send(
      java.net.http.HttpRequest.newBuilder(TestStation.uri().resolve("/favicon.ico")).build(),
      HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("image/x-icon", favicon.headers().firstValue("Content-Type").get());
    try (InputStream in = getClass().getResourceAsStream("/com/tridium/web/rc/favicon.ico"))
    {
      assertArrayEquals(in.readAllBytes(), favicon.body());
    }
  }

  @Test
  public void aFaviconPropertyNamingANonImageFileLeavesNoFavicon()
    throws Exception
  {
    TestStation.uri();
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // The property is set on the running service before the servlet is created and initialised.
    service.set(BWebService.favicon, BOrd.make("module://web/com/tridium/web/rc/login.css"), null);
    try
    {
      DefaultServlet servlet = new DefaultServlet();
      servlet.init();
      StubHttpServletRequest req = new StubHttpServletRequest();
      req.setRequestURI(new URI("/favicon.ico"));
      StubHttpServletResponse resp = new StubHttpServletResponse();
      servlet.doGet(req, resp);
      assertEquals(0, resp.getBody().length);
    }
    finally
    {
      // BOrd.NULL puts the property back to its unset value, as the first test relies on.
      service.set(BWebService.favicon, BOrd.NULL, null);
    }
  }
}
