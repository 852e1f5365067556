/*
 * Runs a SCRAM handshake sent as form bodies of content type application/x-niagara-login-support,
 * answering each step with plain text. handleRequest reads the body, splits it into key/value
 * pairs and dispatches on the action value. A client-first message creates a ScramServer and
 * records the username. A client-final message must then arrive on the same instance to produce
 * the server-final message. After that, finalRequest makes every later call return 0 without
 * reading the request, and handle hands the ScramServer and username to a ScramServerCallback.
 */
package com.tridium.web.authn;

import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.ScramServerCallback;
import com.tridium.authn.UserKeyFactory;
import com.tridium.net.HttpUtil;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebDigestCallbackHandler
 *
 */
@NiagaraSlots
public class BWebDigestCallbackHandler
    extends BWebCallbackHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebDigestCallbackHandler.class);

  @Override public int handleRequest (HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // Hashtable keeps the last value when a key appears twice in the body.
    Hashtable<String, String> params = new Hashtable<>();
    // Checked first, so the request after the final message completes without its body being read.
    if (finalRequest)
    {
      return 0;
    }
    // Requests with no content type or another type are not handled here and get result 3.
    if (req.getContentType() == null ||
      !req.getContentType().startsWith("application/x-niagara-login-support"))
    {
      return 3;
    }
    //read the data
    int contentLength = req.getContentLength();
    // getContentLength returns -1 when the length is unknown, and such requests also get 3.
    if (contentLength < 0)
    {
      return 3;
    }
    byte[] buf = readBody(req.getInputStream(), contentLength);
    // The bytes become text with the platform default charset.
    String contents = new String(buf);
    //parse the data
    String[] pairs = TextUtil.split(contents, '&');
    for (String pair : pairs)
    {
      // The split is on the first '=', so values that contain '=' stay whole; for example
      // "clientFirstMessage=n,,n=user,r=xyz" gives key clientFirstMessage and value
      // "n,,n=user,r=xyz".
      int index  = pair.indexOf('=');
      String key = pair.substring(0, index);
      String value = pair.substring(index + 1);
      // Keys are always URL-decoded; values go through decodeValue, which leaves the two SCRAM
      // messages untouched.
      params.put(HttpUtil.decodeUrl(key), decodeValue(key, value));
    }

    if (params.get("action").equals(ACTION_CLIENT_FIRST_MESSAGE))
    {
      String clientFirstMessage = params.get(KEY_CLIENT_FIRST_MESSAGE);
      // A fresh ScramServer replaces any earlier one, so a repeated client-first message restarts
      // the exchange.
      scramServer = new ScramServer(NiagaraStationAlgorithmBundle.getInstance(), new UserKeyFactory(BDigestAuthenticationScheme.TYPE));
      // The username is taken from the client-first message here; getUsername and handle return
      // this value.
      username = ScramServer.extractUsername(clientFirstMessage);

      String serverFirstMessage = scramServer.createServerFirstMessage(clientFirstMessage);
      //write the server first message
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      resp.getWriter().print(serverFirstMessage);
      resp.getWriter().flush();

      return 1;
    }
    else if (params.get("action").equals(ACTION_CLIENT_FINAL_MESSAGE))
    {
      String clientFinalMessage = params.get(KEY_CLIENT_FINAL_MESSAGE);

      // A client-final message with no earlier client-first message on this instance has no server
      // state and fails with AuthenticationException.
      if (scramServer == null)
      {
        throw new AuthenticationException("CallbackHandler in incorrect state");
      }

      String serverFinalMessage = null;
      try
      {
        // If this throws, serverFinalMessage stays null, and PrintWriter.print then writes the
        // text "null" with status 200.
        serverFinalMessage = scramServer.createServerFinalMessage(clientFinalMessage);
      }
      catch (Exception e)
      {
        // on failure the server final message stays null
      }
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.setContentType("text/plain");
      resp.getWriter().print(serverFinalMessage);
      resp.getWriter().flush();
      // Set even when building the final message failed, so the next call returns 0 either way.
      finalRequest = true;
      return 1;
    }

    // unknown action: the client sent an invalid request
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override public String getUsername ()
  {
    return username;
  }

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
  ////////////////////////////////////////////////////////////////
  // Private Helper methods for SCRAM async handshake
  ////////////////////////////////////////////////////////////////

  /**
   * Reads exactly length bytes from the stream, growing the buffer
   * only as data actually arrives.
   */
  private static byte[] readBody(InputStream in, int length)
    throws IOException
  {
    // For a declared length of 2500 the loop reads at most 1024, 1024 and 452 bytes, or more
    // passes if the stream returns fewer bytes per read; a length of 0 returns an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
    byte[] chunk = new byte[1024];
    int remaining = length;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      // The stream ending before length bytes have arrived gives EOFException rather than a short
      // body.
      if (n < 0)
      {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Decodes the value based on the key. The SCRAM client messages are
   * returned as they are; all other values are URL-decoded.
   * @param key the key used to map the correct decoding
   * @param value the value which is to be decoded
   * @return a String containing the decoded value.
   */
  private static String decodeValue(String key, String value)
  {
    if (key.equals(KEY_CLIENT_FIRST_MESSAGE) || key.equals(KEY_CLIENT_FINAL_MESSAGE))
    {
      return value;
    }
    else
    {
      return HttpUtil.decodeUrl(value);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Private Instance Variables
  ////////////////////////////////////////////////////////////////
  private ScramServer scramServer = null;
  private String username = null;
  /**
   * Set once after the client-final message and never reset.
   */
  private boolean finalRequest = false;  // set to true when final request received

  ////////////////////////////////////////////////////////////////
  // Scram Digest Constants
  ////////////////////////////////////////////////////////////////
  public static final String ACTION_CLIENT_FIRST_MESSAGE = "sendClientFirstMessage";
  public static final String ACTION_CLIENT_FINAL_MESSAGE = "sendClientFinalMessage";
  public static final String KEY_CLIENT_FIRST_MESSAGE = "clientFirstMessage";
  public static final String KEY_CLIENT_FINAL_MESSAGE = "clientFinalMessage";

}
