/*
 * Drives a test station over HTTP to check each way of logging in: the browser form, the HELLO and
 * SCRAM Authorization header exchange, the expiry notice and password reset for flagged users, the
 * session timeout endpoint, and the Subject that ord requests run as. The tests rely on a
 * TestStation.Client carrying its login from one call to the next, so each test makes new clients
 * wherever it needs a caller with no session. location() reads where a response redirects to.
 * headerLogin() and encode() build the three header messages of the handshake.
 */
package com.tridium.web.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static station.TestStation.FORM;
import static station.TestStation.location;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.Base64;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.security.auth.Subject;

import org.junit.Test;

import station.TestStation;

public class ScramLoginTest
{
  @Test
  public void theBrowserFormLogsInAndReturnsToTheOrigin()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // Before login, an ord request is sent to /login, and the form login then returns the user to
    // the page they first asked for.
    assertEquals("/login", location(client.get("/ord/spy:/")));
    assertEquals("/ord/spy:/", location(client.login("operator", "Operator.Pass1")));
    assertEquals(200, client.get("/ord/spy:/").statusCode());
    // Once the client is logged in, the prelogin and login pages send it to the root, and the root
    // redirects on to /ord.
    assertEquals("/", location(client.get("/prelogin")));
    assertEquals("/", location(client.get("/login")));
    assertEquals("/ord", location(client.get("/")));
  }

  @Test
  public void aWrongProofAWrongStateOrAnotherContentTypeLogsNoOneIn()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // A wrong password lands on the failure URL, and that page shows the failure text.
    assertEquals("/login?auth=fail", location(client.login("operator", "wrong")));
    assertTrue(client.get("/login?auth=fail").body().contains("Login failed<br />"));
    assertEquals("/login", location(client.get("/ord/spy:/")));

    client.get("/login");
    // A made-up proof and nonce fail like a wrong password. An unknown action is a bad request. A
    // valid first message posted as text/plain rather than the login content type only bounces
    // back to /login.
    assertEquals("/login?auth=fail", location(client.post("/j_security_check", TestStation.LOGIN_SUPPORT,
      "action=sendClientFinalMessage&clientFinalMessage=c=biws,r=x,p=y")));
    client.get("/login");
    assertEquals(400, client.post("/j_security_check", TestStation.LOGIN_SUPPORT, "action=other").statusCode());
    client.get("/login");
    assertEquals("/login", location(client.post("/j_security_check", "text/plain",
      "action=sendClientFirstMessage&clientFirstMessage=n,,n=operator,r=abc")));
    // None of the three attempts leaves the client logged in.
    assertEquals("/login", location(client.get("/ord/spy:/")));
  }

  @Test
  public void authorizationHeadersLogInAndServeTheRequestedPage()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // After the full handshake, the last answer is the page itself, with status 200 and an
    // Authentication-Info header carrying data. The session it creates then serves later plain
    // requests.
    HttpResponse<String> last = headerLogin(client, "admin", "Admin.Pass1");
    assertEquals(200, last.statusCode());
    assertTrue(last.headers().firstValue("Authentication-Info").get().contains("data="));
    assertTrue(last.body().contains("<h1>spy:/</h1>"));
    assertEquals(200, client.get("/ord/spy:/").statusCode());

    // the handshake of a user with a pending reset completes, but serves no page
    HttpResponse<String> reset = headerLogin(new TestStation.Client(), "reset", "Reset.Pass1");
    assertTrue(reset.headers().firstValue("Authentication-Info").isPresent());
    assertEquals("/login", location(reset));

    // A username that is not base64url, and a SCRAM message sent by a client that skipped HELLO,
    // both get 401. Only the status is checked here.
    assertEquals(401, new TestStation.Client().get("/ord/spy:/", "Authorization", "HELLO username=%%%").statusCode());
    assertEquals(401, new TestStation.Client().get("/ord/spy:/", "Authorization", "SCRAM data=" + encode("n,,n=admin,r=x")).statusCode());
  }

  @Test
  public void flaggedUsersAnswerTheExpiryNoticeOrResetTheirPassword()
    throws Exception
  {
    TestStation.Client network = new TestStation.Client();
    // This first request records the page that the later answer to the notice returns to.
    network.get("/ord/spy:/");
    network.login("network", "Network.Pass1");
    // The network user is logged in but held at /login until the expiry notice is answered.
    // Declining with changePassword=false completes the login.
    assertEquals("/login", location(network.get("/ord/spy:/")));
    assertEquals("/ord/spy:/", location(network.post("/j_security_check", FORM, "changePassword=false")));
    assertEquals(200, network.get("/ord/spy:/").statusCode());

    TestStation.Client expiring = new TestStation.Client();
    expiring.get("/ord/spy:/");
    expiring.login("expiring", "Expiring.Pass1");
    // Choosing to change the password keeps the user at /login, and that page now shows the
    // new-password form.
    assertEquals("/login", location(expiring.post("/j_security_check", FORM, "changePassword=true")));
    assertTrue(expiring.get("/login").body().contains("id=\"newPassword\""));
    // A matching new password completes the login and returns the user to the recorded page.
    assertEquals("/ord/spy:/", location(expiring.post("/j_security_check", FORM, "newPassword=Changed.Pass2&confirmPassword=Changed.Pass2")));
    assertEquals(200, expiring.get("/ord/spy:/").statusCode());
    // The old password now fails. A fresh client has asked for no page, so logging in with the new
    // password lands on the root.
    assertEquals("/login?auth=fail", location(new TestStation.Client().login("expiring", "Expiring.Pass1")));
    assertEquals("/", location(new TestStation.Client().login("expiring", "Changed.Pass2")));
  }

  @Test
  public void aRefusedResetNamesItsReasonOnce()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("reset", "Reset.Pass1");
    // Passwords that do not match are refused. The reason is shown once, as escaped text on the
    // next login page, and the page after that has no alert call.
    assertEquals("/login", location(client.post("/j_security_check", FORM, "newPassword=New.Pass12&confirmPassword=New.Pass21")));
    assertTrue(client.get("/login").body().contains("\\n\\nThe passwords do not match."));
    assertFalse(client.get("/login").body().contains("alert("));
    // A lower-case password fails the policy, and the page names the rule that was broken.
    assertEquals("/login", location(client.post("/j_security_check", FORM, "newPassword=new.pass12&confirmPassword=new.pass12")));
    assertTrue(client.get("/login").body().contains("At least 1 upper case letters"));
    // Neither refused reset logs the user in.
    assertEquals("/login", location(client.get("/ord/spy:/")));
  }

  @Test
  public void theSessionTimeCountsDownAndResets()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("operator", "Operator.Pass1");
    // The endpoint answers with the time left in milliseconds, never above 1800000 (30 minutes).
    long remaining = Long.parseLong(client.get("/sessionTimeout").body());
    assertTrue(remaining > 0 && remaining <= 1800_000);
    // Posting an offset sets the time left to the full time minus that offset: 1800000 − 60000 =
    // 1740000.
    assertEquals("1740000", client.post("/sessionTimeout", FORM, "offset=60000").body());
    // A client without a session is refused with 403.
    assertEquals(403, new TestStation.Client().post("/sessionTimeout", FORM, "offset=0").statusCode());
  }

  @Test
  public void ordRequestsRunAsTheSessionSubject()
    throws Exception
  {
    TestStation.uri();
    // A temporary spy page writes the name of the first principal of the Subject on the current
    // access-control context. This shows which user the ord request runs as.
    Spy.ROOT.add("subject", new Spy()
    {
      @Override
      public void write(SpyWriter out)
      {
        Subject subject = Subject.getSubject(AccessController.getContext());
        out.w("subject=" + subject.getPrincipals().iterator().next().getName());
      }
    });
    try
    {
      TestStation.Client client = new TestStation.Client();
      client.login("operator", "Operator.Pass1");
      assertTrue(client.get("/ord/spy:/subject").body().contains("subject=operator"));
    }
    finally
    {
      // The page is removed even if an assertion fails, so Spy.ROOT is left as it was found.
      Spy.ROOT.remove("subject");
    }
  }

  /**
   * The HELLO and SCRAM header exchange for /ord/spy:/; the answer to its last message.
   */
  private static HttpResponse<String> headerLogin(TestStation.Client client, String user, String password)
    throws Exception
  {
    // The HELLO step always answers 401 and names SCRAM with SHA-256 as the scheme to use next.
    HttpResponse<String> hello = client.get("/ord/spy:/", "Authorization", "HELLO username=" + encode(user));
    assertEquals(401, hello.statusCode());
    assertEquals("SCRAM hash=SHA-256", hello.headers().firstValue("WWW-Authenticate").get());

    // The client-first-bare part is the username plus a fresh nonce. The "n,," prefix added below
    // is the SCRAM GS2 header: no channel binding and no authorization identity.
    String clientFirstBare = "n=" + user + ",r=" + TestStation.nonce();
    HttpResponse<String> first = client.get("/ord/spy:/", "Authorization", "SCRAM data=" + encode("n,," + clientFirstBare));
    assertEquals(401, first.statusCode());
    // Everything up to and including "data=" is removed, which leaves the base64url server-first
    // message.
    String data = first.headers().firstValue("WWW-Authenticate").get().replaceFirst(".*data=", "");
    String serverFirst = new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
    // The final message carries the proof that clientFinal works out from the password and both
    // earlier messages.
    return client.get("/ord/spy:/", "Authorization",
      "SCRAM data=" + encode(TestStation.clientFinal(clientFirstBare, serverFirst, password)));
  }

  private static String encode(String s)
  {
    // URL-safe base64 without padding, the form every SCRAM data value in this test uses.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

}
