/*
 * Runs a three-request SCRAM exchange carried in HTTP Authorization and WWW-Authenticate headers,
 * with one instance holding the conversation state. handleRequest dispatches on the step field.
 * The hello request yields the username and the hash name. The client-first request creates a
 * ScramServer and returns its server-first message. The client-final request produces the
 * server-final message, stored as auth-info parameters. The requests must reach the same instance
 * in that order, since each step relies on fields set by the one before; handle then passes the
 * ScramServer and username to a ScramServerCallback.
 */
package com.tridium.web.authn;

import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.ScramServerCallback;
import com.tridium.authn.UserKeyFactory;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.AuthMessage;
import javax.baja.web.authn.BHttpHeaderCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BHttpDigestCallbackHandler
 *
 */
@NiagaraType(agent = @AgentOn(types = { "baja:DigestAuthenticationScheme" }))
public class BHttpDigestCallbackHandler
    extends BHttpHeaderCallbackHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpDigestCallbackHandler.class);

  // The key factory is kept and handed to each ScramServer built in processClientFirst, so it
  // decides how user keys are looked up.
  public BHttpDigestCallbackHandler (ScramServer.IUserKeyFactory keyFactory)
  {
    this.keyFactory = keyFactory;
  }

  // Defaults to a UserKeyFactory for the digest authentication scheme type.
  public BHttpDigestCallbackHandler ()
  {
    this(new UserKeyFactory(BDigestAuthenticationScheme.TYPE));
  }

  // Returns the code chosen by the step method and advances step only after that method finishes;
  // a fresh instance goes 0 to 1 on the hello request, 1 to 2 on client-first, 2 to 3 on
  // client-final, and every later request returns 3.
  @Override
  public int handleRequest (HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    int res;

    try
    {
      switch (step)
      {
        case HELLO_STEP:
          res = processHello(req, resp);
          step = CLIENT_FIRST_STEP;
          break;
        case CLIENT_FIRST_STEP:
          res = processClientFirst(req, resp);
          step = CLIENT_FINAL_STEP;
          break;
        case CLIENT_FINAL_STEP:
          res = processClientFinal(req, resp);
          step = COMPLETE_STEP;
          break;
        default:
          res = COMPLETE_STEP;
      }
    }
    catch (IllegalArgumentException e)
    {
      // Base64 decoding throws IllegalArgumentException on malformed data; step is not advanced,
      // so the next request is handled as the same step again.
      res = COMPLETE_STEP;
    }

    return res;
  }

  private int processHello(HttpServletRequest req, HttpServletResponse resp)
  {
    AuthMessage message = AuthMessage.decodeFromString(req.getHeader("Authorization"));

    // The username arrives as URL-safe Base64 and is decoded as UTF-8.
    username = new String(Base64.getUrlDecoder().decode(message.getParameter("username").getBytes()), StandardCharsets.UTF_8);

    AuthMessage respMessage = new AuthMessage();
    respMessage.setScheme(SCHEME_NAME);
    // Only the hash name is sent in this challenge, since no SCRAM data exists before the
    // client-first message.
    respMessage.setParameter(HASH, hashAlgorithm);

    resp.setHeader("WWW-Authenticate", respMessage.encodeToString());
    // Both challenge steps answer with 401; only the final step answers 200.
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

    return CLIENT_FIRST_STEP;
  }

  private int processClientFirst(HttpServletRequest req, HttpServletResponse resp)
  {
    // A new ScramServer is made on each client-first request, replacing any earlier one, and it
    // carries the exchange state that processClientFinal and handle use.
    scramServer = new ScramServer(NiagaraStationAlgorithmBundle.getInstance(), keyFactory);
    AuthMessage message = AuthMessage.decodeFromString(req.getHeader("Authorization"));
    String clientFirst = new String(Base64.getUrlDecoder().decode(message.getParameter(DATA).getBytes()));
    String serverFirst = scramServer.createServerFirstMessage(clientFirst);

    AuthMessage respMessage = new AuthMessage();
    respMessage.setScheme(SCHEME_NAME);
    respMessage.setParameter(HASH, hashAlgorithm);
    // Server messages go back as URL-safe Base64 without padding, the same alphabet the incoming
    // data is decoded with.
    respMessage.setParameter(DATA, Base64.getUrlEncoder().withoutPadding().encodeToString(serverFirst.getBytes()));

    resp.setHeader("WWW-Authenticate", respMessage.encodeToString());
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

    return 1;
  }

  private int processClientFinal(HttpServletRequest req, HttpServletResponse resp)
  {
    AuthMessage message = AuthMessage.decodeFromString(req.getHeader("Authorization"));
    String clientFinal = new String(Base64.getUrlDecoder().decode(message.getParameter(DATA).getBytes()));

    try
    {
      // If building the server-final message throws, authInfoParameters keeps its previous value
      // (the empty map on a fresh instance) and the status is still 200.
      String serverFinal = scramServer.createServerFinalMessage(clientFinal);
      authInfoParameters = new HashMap<>(2);
      authInfoParameters.put(HASH, hashAlgorithm);
      authInfoParameters.put(DATA, Base64.getUrlEncoder().withoutPadding().encodeToString(serverFinal.getBytes()));
    }
    catch (Exception e)
    {
      // on failure no auth-info parameters are sent
    }

    resp.setStatus(HttpServletResponse.SC_OK);

    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override public String getUsername ()
  {
    return username;
  }

  // Before processClientFirst runs, scramServer is null and that null is what the callback
  // receives. A callback that is not a ScramServerCallback aborts the loop with
  // UnsupportedCallbackException, even after earlier callbacks were filled.
  public void handle (Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (callback instanceof ScramServerCallback)
      {
        ((ScramServerCallback)callback).setServer(scramServer);
        ((ScramServerCallback)callback).setUsername(username);
      }
      else
      {
        throw new UnsupportedCallbackException(callback, "Callback " + callback.getClass().getName() + " is not supported.");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override public Map<String, String> getAuthInfoParameters ()
  {
    return authInfoParameters;
  }

  ///////////////////////////////////////////////////////////////
  // ScramServer Digest Authentication Scheme
  ///////////////////////////////////////////////////////////////
  public static final int HELLO_STEP = 0;
  public static final int CLIENT_FIRST_STEP = 1;
  public static final int CLIENT_FINAL_STEP = 2;
  public static final int COMPLETE_STEP = 3;

  // Computed once per instance from the station algorithm bundle and uppercased; sent in both
  // challenges and in the auth-info parameters.
  private final String hashAlgorithm = NiagaraStationAlgorithmBundle.getInstance().getMessageDigestAlgorithmName().toUpperCase();

  public static final String SCHEME_NAME = "SCRAM";
  public static final String HASH = "hash";
  public static final String DATA = "data";

  // Decides which handshake step the next request is handled as; it only ever moves forward.
  private int step = HELLO_STEP;

  private ScramServer.IUserKeyFactory keyFactory;

  private ScramServer scramServer;

  private String username;

  // Starts as an immutable empty map, so getAuthInfoParameters never returns null before the final
  // step.
  private Map<String, String> authInfoParameters = Collections.emptyMap();
}
