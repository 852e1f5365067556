/*
 * Drives the prelogin and login pages with cookie-keeping TestStation clients, reading redirects
 * through location. The tests cover the user-name step, the password form and failure messages,
 * single sign-on redirects and the scheme cookie, the login resources, logout, and the Secure flag
 * on cookies. withAuthentication swaps in a different authentication service for a single body and
 * then restores the original. Tests needing strict authentication or automatic single sign-on
 * therefore leave the shared station as they found it.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static station.TestStation.FORM;
import static station.TestStation.location;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BSSOConfiguration;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.junit.Test;

import station.TestStation;

public class LoginPagesTest
{
  @Test
  public void preloginShowsTheUserNameFormAndClearDropsTheStoredUser()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    String page = client.get("/prelogin").body();
    // Under the default service the page posts back to prelogin with a j_username field and shows
    // no scheme selector.
    assertTrue(page.contains("action=\"prelogin\"") && page.contains("name=\"j_username\""));
    assertFalse(page.contains("<select"));

    // The posted user lands in the niagara_userid cookie. clear=true redirects back and removes
    // the cookie, after which /login has no user and sends the client to /prelogin.
    client.post("/prelogin", FORM, "j_username=operator");
    assertEquals("operator", client.cookie("niagara_userid").getValue());
    HttpResponse<String> clear = client.get("/prelogin?clear=true");
    assertEquals("/prelogin", location(clear));
    assertNull(client.cookie("niagara_userid"));
    assertEquals("/prelogin", location(client.get("/login")));
  }

  @Test
  public void strictAuthenticationListsTheLoginFormSchemesWithTheDefaultSelected()
    throws Exception
  {
    withAuthentication(true, false, SSO, () ->
    {
      String page = new TestStation.Client().get("/prelogin").body();
      // With strict authentication a scheme list appears. The digest scheme, first in the list
      // that withAuthentication builds, is selected rather than the SSO scheme.
      assertTrue(page.contains("<select") && page.contains("<option value=\"DigestScheme\" selected>"));
      assertFalse(page.contains("value=\"LocalSSO\" selected"));
      return null;
    });
  }

  @Test
  public void preloginPostStoresTheUserOnANewSessionAndRemembersItPerTheService()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.get("/prelogin");
    // The session id is read before the post so the test can show that the post issues a new
    // session.
    String before = client.cookie("JSESSIONID").getValue();
    assertEquals("/login", location(client.post("/prelogin", FORM, "j_username=operator")));
    assertNotEquals(before, client.cookie("JSESSIONID").getValue());
    assertTrue(client.get("/login").body().contains("value=\"operator\""));

    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // With rememberUserIdCookie off, the posted user is not written to a cookie; finally sets the
    // property back to true.
    service.set(BWebService.rememberUserIdCookie, BBoolean.FALSE, null);
    try
    {
      client.post("/prelogin", FORM, "j_username=admin");
      assertNull(client.cookie("niagara_userid"));
    }
    finally
    {
      service.set(BWebService.rememberUserIdCookie, BBoolean.TRUE, null);
    }

    // An empty user name is still answered with a redirect to /login. /login then sends the client
    // back to /prelogin because no user is stored.
    TestStation.Client empty = new TestStation.Client();
    empty.get("/prelogin");
    assertEquals("/login", location(empty.post("/prelogin", FORM, "j_username=")));
    assertEquals("/prelogin", location(empty.get("/login")));
  }

  @Test
  public void loginShowsTheFormTheFailureAndTheSingleSignOnSection()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // auth=fail on /login is redirected to the prelogin page with the query kept.
    assertEquals("/prelogin?auth=fail", location(client.get("/login?auth=fail")));
    client.get("/prelogin");
    client.post("/prelogin", FORM, "j_username=operator");
    String page = client.get("/login").body();
    assertTrue(page.contains("action=\"j_security_check\"") && page.contains("id=\"j_password\""));
    assertTrue(page.contains("name=\"ssoLogin\" value=\"LocalSSO\""));
    // An unknown cause name falls back to the generic message, while SESSION_TIMEOUT shows its own
    // alert text.
    assertTrue(client.get("/login?loginFailureCause=NO_SUCH_CAUSE").body().contains("Login failed<br />"));
    assertTrue(client.get("/login?loginFailureCause=SESSION_TIMEOUT").body()
      .contains("id=\"loginFailed\" class=\"loginFailed\" role=\"alert\">Sessions are logged off"));

    // Choosing LocalSSO with the remember option redirects to the scheme's login URI and sets
    // niagara_sso_scheme. Following that URI here ends at /login?auth=fail.
    HttpResponse<String> sso = client.post("/login", FORM, "ssoLogin=LocalSSO&ssoRememberOption=true");
    assertEquals("/sso/LocalSSO", location(sso));
    assertEquals("/login?auth=fail", location(client.get("/sso/LocalSSO")));
    assertEquals("LocalSSO", client.cookie("niagara_sso_scheme").getValue());
    // Choosing SSO without the remember option removes the cookie. Choosing the digest scheme or
    // an unknown name sends the client back to /prelogin.
    client.post("/login", FORM, "ssoLogin=LocalSSO");
    assertNull(client.cookie("niagara_sso_scheme"));
    assertEquals("/prelogin", location(client.post("/login", FORM, "ssoLogin=DigestScheme")));
    assertEquals("/prelogin", location(client.post("/login", FORM, "ssoLogin=NoSuchScheme")));
  }

  @Test
  public void automaticSingleSignOnAndTheSchemeCookieRedirectAwayFromTheLoginPage()
    throws Exception
  {
    // With automatic SSO and one SSO scheme, /login redirects straight to it unless auth=fail is
    // present. Visiting a page first gives the session an origin URI.
    withAuthentication(false, true, SSO, () ->
    {
      TestStation.Client client = new TestStation.Client();
      client.get("/ord/spy:/");
      assertEquals("/sso/LocalSSO", location(client.get("/login")));
      assertEquals("/prelogin?auth=fail", location(client.get("/login?auth=fail")));
      return null;
    });
    List<BAuthenticationScheme> twoSso = new ArrayList<>(SSO);
    twoSso.add(new BSSOAuthenticationScheme("OtherSSO", "Other", "/prelogin", null));
    // With two SSO schemes there is no single scheme to pick automatically, and /login answers
    // 400.
    withAuthentication(false, true, twoSso, () ->
    {
      TestStation.Client client = new TestStation.Client();
      client.get("/ord/spy:/");
      assertEquals(400, client.get("/login").statusCode());
      return null;
    });

    // The scheme cookie remembered by this post makes a later /prelogin redirect to that scheme. A
    // cookie naming an unknown scheme leads to the failure page with the single sign-on
    // unavailable message.
    TestStation.Client client = new TestStation.Client();
    client.get("/ord/spy:/");
    client.post("/login", FORM, "ssoLogin=LocalSSO&ssoRememberOption=true");
    client.get("/ord/spy:/");
    assertEquals("/sso/LocalSSO", location(client.get("/prelogin")));
    TestStation.Client gone = new TestStation.Client();
    gone.get("/ord/spy:/");
    assertEquals("/prelogin?auth=fail", location(gone.get("/prelogin", "Cookie", "niagara_sso_scheme=Gone")));
    assertTrue(gone.get("/prelogin?auth=fail").body().contains("Single sign-on unavailable"));
  }

  @Test
  public void loginResourcesAreServedWithTheirContentTypes()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // Each pair is a login resource path and its expected Content-Type. The path is also the
    // assertion message, so a failure names it.
    String[][] served = {
      { "/login/logo", "image/svg+xml" }, { "/login/loginCss", "text/css" }, { "/login/eula", "text/plain" },
      { "/login/thirdPartyLicenses", "text/plain" }, { "/login/core/login.js", "application/javascript" },
      { "/login/login.css", "text/css" } };
    for (String[] resource : served)
    {
      HttpResponse<String> resp = client.get(resource[0]);
      assertEquals(resource[0], 200, resp.statusCode());
      assertEquals(resource[0], resource[1], resp.headers().firstValue("Content-Type").get());
    }
    // Anything outside the served set gets 403, including the bare core directory and a missing
    // file under it. /login/ with a trailing slash redirects to /login.
    assertEquals(403, client.get("/login/favicon.ico").statusCode());
    assertEquals(403, client.get("/login/core/").statusCode());
    assertEquals(403, client.get("/login/core/missing.js").statusCode());
    assertEquals("/login", location(client.get("/login/")));
  }

  @Test
  public void logoutInvalidatesTheSessionAndCookiesOfSecureRequestsAreSecure()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("operator", "Operator.Pass1");
    assertEquals(200, client.get("/ord/spy:/").statusCode());
    // After logout the old session no longer reaches spy pages. Logout without a session also
    // redirects to /login.
    assertEquals("/login", location(client.get("/logout")));
    assertEquals("/login", location(client.get("/ord/spy:/")));
    assertEquals("/login", location(new TestStation.Client().get("/logout")));

    // The X-Forwarded-Proto header of https makes the first Set-Cookie carry the Secure flag; the
    // same post without it does not.
    HttpResponse<String> secure = new TestStation.Client().post("/prelogin", FORM, "j_username=operator",
                                                                 "X-Forwarded-Proto", "https");
    assertTrue(secure.headers().allValues("Set-Cookie").get(0).contains("; Secure"));
    assertFalse(new TestStation.Client().post("/prelogin", FORM, "j_username=operator").headers()
                  .allValues("Set-Cookie").get(0).contains("Secure"));
  }


  /**
   * Run the body with another authentication service in the station.
   */
  private static void withAuthentication(boolean strict, boolean autoSso, List<BAuthenticationScheme> sso, Callable<?> body)
    throws Exception
  {
    TestStation.uri();
    BComponent services = (BComponent)Sys.getStation().get("Services");
    // The original service is captured before its slot is replaced, so finally can restore it even
    // when the body throws.
    BAuthenticationService original = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    List<BAuthenticationScheme> schemes = new ArrayList<>();
    schemes.add(new BDigestAuthenticationScheme());
    schemes.addAll(sso);
    // The digest scheme comes first, then the given SSO schemes. autoSso goes to BSSOConfiguration
    // as its first argument.
    services.set("AuthenticationService", new BAuthenticationService(schemes, strict, new BSSOConfiguration(autoSso, false, true, "")));
    try
    {
      body.call();
    }
    finally
    {
      services.set("AuthenticationService", original);
    }
  }

  /**
   * One SSO scheme whose login URI is /sso/LocalSSO. Arrays.asList gives a fixed-size list, so a
   * test that needs more schemes copies it first, as twoSso does.
   */
  private static final List<BAuthenticationScheme> SSO =
    Arrays.asList(new BSSOAuthenticationScheme("LocalSSO", "Single sign-on", "/sso/LocalSSO", null));
}
