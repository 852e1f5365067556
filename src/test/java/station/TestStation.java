/*
 * uri() is synchronized and starts the station only while the static server field is null, so all
 * tests share one station. Every other helper calls it first. Each Client owns its own
 * CookieManager, so two clients are two separate browser sessions. login() walks the login pages
 * and computes the SCRAM-SHA-256 proof with clientFinal() and hmac(). location() turns a redirect
 * into a path that tests can compare.
 */
package station;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * The station of stubs/station.properties, started once per test run on a free port, and a
 * browser-like client that keeps cookies and does not follow redirects.
 */
public final class TestStation
{
  private TestStation()
  {
  }

  public static synchronized URI uri()
    throws Exception
  {
    if (server == null)
    {
      Properties settings = new Properties();
      try (InputStream in = new FileInputStream("stubs/station.properties"))
      {
        settings.load(in);
      }
      // Port 0 overrides the file's setting so that the system picks a free port.
      settings.setProperty("port", "0");
      server = Station.start(settings);
    }
    return server.getURI();
  }

  /**
   * The station's sessions, by id without the worker suffix.
   */
  public static SessionHandler sessions()
    throws Exception
  {
    // This call ensures the station is started before server is read.
    uri();
    return server.getChildHandlerByClass(SessionHandler.class);
  }

  public static final class Client
  {
    public HttpResponse<String> get(String path, String... headers)
      throws Exception
    {
      return send(HttpRequest.newBuilder(uri().resolve(path)).GET(), headers);
    }

    public HttpResponse<String> post(String path, String contentType, String body, String... headers)
      throws Exception
    {
      return send(HttpRequest.newBuilder(uri().resolve(path)).header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(body)), headers);
    }

    public HttpResponse<String> send(HttpRequest.Builder request, String... headers)
      throws Exception
    {
      // The varargs are read as name/value pairs. For example, ("Accept", "text/html") adds one
      // header. An odd count throws ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < headers.length; i += 2)
        request.header(headers[i], headers[i + 1]);
      return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The id of the client's session without the worker suffix.
     */
    public String sessionId()
    {
      // The last dot and what follows it are removed, so "abc.node0" gives "abc", and an id with
      // no dot is unchanged. Without a JSESSIONID cookie, cookie() gives null and this throws
      // NullPointerException.
      return cookie("JSESSIONID").getValue().replaceFirst("\\.[^.]*$", "");
    }

    public HttpCookie cookie(String name)
    {
      // This searches the cookies of every host and takes the first one with the name, or gives
      // null.
      return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Log in through the login pages with the browser form's SCRAM exchange; the last answer
     * is the one that finishes the login.
     */
    public HttpResponse<String> login(String user, String password)
      throws Exception
    {
      // This step names the user before the login page is loaded.
      post("/prelogin", FORM, "j_username=" + user);
      get("/login");
      // The bare client-first message is kept because it is part of the AuthMessage that
      // clientFinal signs.
      String clientFirstBare = "n=" + user + ",r=" + nonce();
      // The response body is the server-first message, "r=...,s=...,i=...".
      String serverFirst = post("/j_security_check", LOGIN_SUPPORT,
        "action=sendClientFirstMessage&clientFirstMessage=n,," + clientFirstBare).body();
      post("/j_security_check", LOGIN_SUPPORT,
        "action=sendClientFinalMessage&clientFinalMessage=" + clientFinal(clientFirstBare, serverFirst, password));
      // After the verified proof, an empty form post is the request that completes the login.
      return post("/j_security_check", FORM, "");
    }

    private final CookieManager cookies = new CookieManager();
    /**
     * Redirects are not followed, so a test can read each redirect's Location with location().
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
      .followRedirects(HttpClient.Redirect.NEVER).build();
  }

  /**
   * The path of the answer's redirect, or null.
   */
  public static String location(HttpResponse<String> resp)
  {
    return resp.headers().firstValue("Location").map(l -> l.replaceFirst("^http://[^/]+", "")).orElse(null);
  }

  public static String nonce()
  {
    // 18 bytes encode to exactly 24 Base64 characters with no '=' padding. All of them are
    // printable, as a SCRAM nonce must be.
    byte[] bytes = new byte[18];
    new SecureRandom().nextBytes(bytes);
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * The SCRAM-SHA-256 client-final message that answers the server-first message.
   */
  public static String clientFinal(String clientFirstBare, String serverFirst, String password)
    throws Exception
  {
    Map<String, String> attrs = new HashMap<>();
    // Each attribute splits at its first character and its third. For example, "i=4096" becomes
    // the key "i" and the value "4096". Base64 values hold no commas, so splitting the message on
    // commas is enough.
    for (String part : serverFirst.split(","))
      attrs.put(part.substring(0, 1), part.substring(2));
    // SaltedPassword is PBKDF2 over the password with the server's salt and iteration count,
    // giving 256 bits (32 bytes).
    byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
      password.toCharArray(), Base64.getDecoder().decode(attrs.get("s")), Integer.parseInt(attrs.get("i")), 256)).getEncoded();
    byte[] clientKey = hmac(salted, "Client Key");
    byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
    // "biws" is the Base64 of "n,,", the header for no channel binding. The r value echoes the
    // combined client and server nonce.
    String withoutProof = "c=biws,r=" + attrs.get("r");
    // The AuthMessage joins the client-first-bare, server-first and client-final-without-proof
    // messages in that order. Signing it with StoredKey gives the ClientSignature.
    byte[] signature = hmac(storedKey, clientFirstBare + "," + serverFirst + "," + withoutProof);
    // The proof is ClientKey XOR ClientSignature, computed in place. Both arrays are 32 bytes.
    for (int i = 0; i < clientKey.length; i++)
      clientKey[i] ^= signature[i];
    return withoutProof + ",p=" + Base64.getEncoder().encodeToString(clientKey);
  }

  private static byte[] hmac(byte[] key, String text)
    throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  public static final String FORM = "application/x-www-form-urlencoded";
  /**
   * This is the content type of the two SCRAM steps posted to /j_security_check.
   */
  public static final String LOGIN_SUPPORT = "application/x-niagara-login-support";

  /**
   * This holds null until the first uri() call and then keeps the same server for the rest of the
   * run.
   */
  private static Server server;
}
