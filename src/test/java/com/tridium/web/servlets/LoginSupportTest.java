/*
 * Tests LoginSupport in three ways. It calls isLoginURI directly. Over HTTP, it checks that the
 * prelogin post replaces the session while keeping only PersistentSessionAttribute values, and
 * that a failure cause stored in the session overrides the query parameter. It also checks how the
 * niagara_userid cookie is decoded into the page and sent back encoded. Sessions are inspected
 * through TestStation.sessions() using the client's current session id.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static station.TestStation.FORM;
import static station.TestStation.location;

import com.tridium.authn.LoginFailureCause;

import java.net.http.HttpResponse;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.PersistentSessionAttribute;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import station.TestStation;

public class LoginSupportTest
{
  @Test
  public void onlyTheExactLoginPathsAndNullAreLoginURIs()
  {
    // null counts as a login URI. Matching is exact, so a trailing slash or a query string does
    // not match.
    assertTrue(LoginSupport.isLoginURI(null));
    assertTrue(LoginSupport.isLoginURI("/login"));
    assertTrue(LoginSupport.isLoginURI("/prelogin"));
    assertFalse(LoginSupport.isLoginURI("/login/"));
    assertFalse(LoginSupport.isLoginURI("/login?auth=fail"));
  }

  @Test
  public void recreateSessionKeepsOnlyPersistentAttributes()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.get("/ord/spy:/");
    String oldId = client.sessionId();
    HttpSession old = TestStation.sessions().getSession(oldId);
    // An empty anonymous implementation is enough, because only the marker type decides whether
    // the attribute survives.
    PersistentSessionAttribute kept = new PersistentSessionAttribute() {};
    old.setAttribute("kept", kept);
    old.setAttribute("dropped", "x");

    // This post creates the new session. It sets the user name and originURI, the page visited
    // before login.
    client.post("/prelogin", FORM, "j_username=operator");
    HttpSession now = TestStation.sessions().getSession(client.sessionId());
    assertNotEquals(oldId, client.sessionId());
    assertEquals(kept, now.getAttribute("kept"));
    assertNull(now.getAttribute("dropped"));
    assertEquals("operator", now.getAttribute("username"));
    assertEquals("/ord/spy:/", now.getAttribute("originURI"));
  }

  @Test
  public void aFailureCauseInTheSessionWinsOverTheQuery()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.get("/prelogin");
    client.post("/prelogin", FORM, "j_username=operator");
    // The cause is stored after the prelogin post so it lands on the session the next request
    // uses.
    TestStation.sessions().getSession(client.sessionId()).setAttribute("loginFailureCause", LoginFailureCause.INVALID_SSO_SCHEME);
    String page = client.get("/login?loginFailureCause=SESSION_TIMEOUT").body();
    assertTrue(page.contains("Single sign-on unavailable"));
    assertFalse(page.contains("alert\">Sessions are logged off"));
    // A later /login without the query does not show the session cause again.
    assertFalse(client.get("/login").body().contains("Single sign-on unavailable"));
  }

  @Test
  public void theUserNameCookieFillsTheSessionAndTravelsEncoded()
    throws Exception
  {
    // As form-encoded UTF-8, %C3%B6 is "ö" and "+" is a space, so the form shows "jörg k". The
    // response sends the cookie back in the same encoded form.
    HttpResponse<String> login = new TestStation.Client().get("/login", "Cookie", "niagara_userid=j%C3%B6rg+k");
    assertTrue(login.body().contains("value=\"jörg k\""));
    assertTrue(userCookie(login).startsWith("niagara_userid=j%C3%B6rg+k;"));

    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // With remembering off, the cookie still fills the form, but the response expires it with
    // Max-Age=0.
    service.set(BWebService.rememberUserIdCookie, BBoolean.FALSE, null);
    try
    {
      login = new TestStation.Client().get("/login", "Cookie", "niagara_userid=operator");
      assertTrue(login.body().contains("value=\"operator\""));
      assertTrue(userCookie(login).contains("Max-Age=0"));
    }
    finally
    {
      service.set(BWebService.rememberUserIdCookie, BBoolean.TRUE, null);
    }
    // With neither a cookie nor a stored user, /login redirects to /prelogin.
    assertEquals("/prelogin", location(new TestStation.Client().get("/login")));
  }

  private static String userCookie(HttpResponse<String> resp)
  {
    // get() fails the test with an exception when the response sets no niagara_userid cookie.
    return resp.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("niagara_userid=")).findFirst().get();
  }
}
