/*
 * These tests check what the web error handler's page reveals. An exception thrown inside the
 * security filter and an operator's request for /views/ must both give only the generic 400 page.
 * The second test drives WebErrorHandler directly through page() to show when a stack trace
 * appears. A trace appears only when a user context is present, the web service's showStackTrace
 * is on, and the cause is not a SecurityException. Both tests change settings of the one shared
 * station and restore them in finally blocks.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.http.BXFrameOptionsHeaderProvider;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

import station.TestStation;

public class WebErrorHandlerTest
{
  @Test
  public void uncaughtExceptionsAndBadRequestsShowTheServerError()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // This is the live X-Frame-Options provider of the station's web service, so setting its
    // property affects every later request to the shared station.
    BXFrameOptionsHeaderProvider frameOptions = ((BWebService)Sys.getService(BWebService.TYPE)).getHttpHeaderProviders().getXFrameOptions();
    // a value of the wrong type makes the security filter throw
    frameOptions.set(BXFrameOptionsHeaderProvider.xFrameOptions, BString.make("x"), null);
    try
    {
      // Any path works here because the filter fails before the resource is served. The answer
      // must still be the generic page.
      assertEquals(PAGE, client.get("/robots.txt").body());
    }
    finally
    {
      // The restore is in finally so that a failed assertion cannot leave the shared station
      // throwing on every request in later tests.
      frameOptions.set(BXFrameOptionsHeaderProvider.xFrameOptions, BXFrameOptionsEnum.sameOrigin, null);
    }

    client.login("operator", "Operator.Pass1");
    // A logged-in operator asking for /views/ must also get the generic page with no details.
    assertEquals(PAGE, client.get("/views/").body());
  }

  @Test
  public void theTraceShowsOnlyToUsersWhenEnabledAndNotForSecurityErrors()
    throws Exception
  {
    // This starts the shared station if needed, so that Sys.getService below finds the web
    // service. No HTTP request is made in this test.
    TestStation.uri();
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // The context carries an admin user with all permissions, as a logged-in request would.
    Context user = new BasicContext(new BUser("admin", "", BPermissions.all, BOrd.NULL), null);
    service.set(BWebService.showStackTrace, BBoolean.TRUE, null);
    try
    {
      String trace = page(new IllegalStateException("<bad>"), user);
      // The trace opens with the status, then the exception class and its message with < and >
      // escaped as &lt; and &gt;, then its first frame.
      assertTrue(trace, trace.startsWith("HTTP ERROR: 400\njava.lang.IllegalStateException: &lt;bad&gt;\n\tat "));
      // With a null context there is no user, so the page stays generic even with the trace
      // enabled.
      assertEquals(PAGE, page(new IllegalStateException("x"), null));
      // The SecurityException is only the cause here, yet it still hides the trace from a user.
      assertEquals(PAGE, page(new RuntimeException(new SecurityException("x")), user));
      service.set(BWebService.showStackTrace, BBoolean.FALSE, null);
      assertEquals(PAGE, page(new IllegalStateException("x"), user));
    }
    finally
    {
      // Resetting in finally keeps the flag off for other tests, because the web service belongs
      // to the shared station.
      service.set(BWebService.showStackTrace, BBoolean.FALSE, null);
    }
  }

  /**
   * This runs the handler outside a container. The anonymous subclass supplies a Jetty
   * StaticContext as its servlet context. The exception and context go in under the request
   * attributes the handler reads. The captured response body is returned decoded as UTF-8.
   */
  private static String page(Throwable t, Context cx)
    throws Exception
  {
    WebErrorHandler handler = new WebErrorHandler()
    {
      public ServletContext getServletContext() { return new ContextHandler.StaticContext(); }
    };
    StubHttpServletRequest req = new StubHttpServletRequest();
    req.setAttribute("javax.servlet.error.exception", t);
    req.setAttribute("niagara.context", cx);
    StubHttpServletResponse resp = new StubHttpServletResponse();
    handler.service(req, resp);
    return new String(resp.getBody(), "UTF-8");
  }

  /**
   * This is the generic body that hides every server detail.
   */
  private static final String PAGE = "HTTP ERROR: 400\nThe server could not process the request.";
}
