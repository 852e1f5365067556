/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.baja.security.AuthenticationException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of one SCRAM-SHA-256 handshake (RFC 5802, RFC 7677) without channel binding:
 * createServerFirstMessage, then createServerFinalMessage, then isVerified tells the outcome.
 * Unknown users get a normal server-first message and fail at the proof, like a wrong password.
 */
public class ScramServer
{
  public ScramServer(NiagaraStationAlgorithmBundle bundle, IUserKeyFactory keyFactory)
  {
    this.bundle = bundle;
    this.keyFactory = keyFactory;
  }

  /**
   * The user name of a client-first message, with =2C and =3D decoded.
   * @throws IllegalArgumentException if the message is malformed
   */
  public static String extractUsername(String clientFirstMessage)
  {
    return parseClientFirst(clientFirstMessage)[0];
  }

  /**
   * Answers a client-first message "n,,n=user,r=nonce" with "r=nonce,s=salt,i=iterations".
   * @throws IllegalArgumentException if the message is malformed or asks for channel binding
   * @throws IllegalStateException if this handshake already has its server-first message
   */
  public String createServerFirstMessage(String clientFirstMessage)
  {
    if (serverFirstMessage != null)
    {
      throw new IllegalStateException("The server-first message was already made");
    }
    String[] parsed = parseClientFirst(clientFirstMessage);
    byte[] salt = keyFactory.getSalt(parsed[0]);
    int iterations = keyFactory.getIterationCount(parsed[0]);
    if (salt == null || salt.length == 0 || iterations < 1)
    {
      throw new IllegalStateException("No salt or iteration count for the user");
    }
    byte[] serverNonce = new byte[SERVER_NONCE_LENGTH];
    random.nextBytes(serverNonce);

    username = parsed[0];
    nonce = parsed[1] + Base64.getEncoder().encodeToString(serverNonce);
    clientFirstMessageBare = clientFirstMessage.substring(GS2_HEADER.length());
    serverFirstMessage = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + iterations;
    return serverFirstMessage;
  }

  /**
   * Checks a client-final message "c=biws,r=nonce,p=proof" and answers "v=signature". There is
   * one attempt per handshake.
   * @throws AuthenticationException if the message is malformed, out of order, or its proof is wrong
   */
  public String createServerFinalMessage(String clientFinalMessage)
    throws Exception
  {
    if (serverFirstMessage == null || finished)
    {
      throw new AuthenticationException("SCRAM handshake in incorrect state");
    }
    finished = true;
    if (clientFinalMessage == null)
    {
      throw new AuthenticationException("Missing client-final message");
    }

    int proofAt = clientFinalMessage.lastIndexOf(",p=");
    if (proofAt < 0)
    {
      throw new AuthenticationException("Missing client proof");
    }
    String withoutProof = clientFinalMessage.substring(0, proofAt);
    String[] attributes = withoutProof.split(",", -1);
    if (attributes.length < 2 || !attributes[0].equals(CHANNEL_BINDING))
    {
      throw new AuthenticationException("Invalid channel binding");
    }
    if (!attributes[1].equals("r=" + nonce))
    {
      throw new AuthenticationException("Invalid nonce");
    }

    byte[] proof;
    try
    {
      proof = Base64.getDecoder().decode(clientFinalMessage.substring(proofAt + 3));
    }
    catch (IllegalArgumentException e)
    {
      throw new AuthenticationException("Invalid client proof");
    }

    byte[] authMessage = (clientFirstMessageBare + "," + serverFirstMessage + "," + withoutProof)
      .getBytes(StandardCharsets.UTF_8);
    UserKeys keys = keyFactory.getUserKeys(username);
    // ClientSignature XOR ClientProof gives back the ClientKey, whose hash must be the StoredKey.
    byte[] clientKey = keys == null ? null : hmac(keys.getStoredKey(), authMessage);
    if (clientKey == null || proof.length != clientKey.length)
    {
      throw new AuthenticationException("Authentication failed");
    }
    for (int i = 0; i < clientKey.length; i++)
    {
      clientKey[i] ^= proof[i];
    }
    MessageDigest digest = MessageDigest.getInstance(bundle.getMessageDigestAlgorithmName());
    if (!MessageDigest.isEqual(digest.digest(clientKey), keys.getStoredKey()))
    {
      throw new AuthenticationException("Authentication failed");
    }

    verified = true;
    return "v=" + Base64.getEncoder().encodeToString(hmac(keys.getServerKey(), authMessage));
  }

  /**
   * True once a client proof has been verified.
   */
  public boolean isVerified()
  {
    return verified;
  }

  /**
   * The user name of the client-first message, or null before it.
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * Splits a client-first message into its decoded user name and its client nonce.
   */
  private static String[] parseClientFirst(String message)
  {
    if (message == null)
    {
      throw new IllegalArgumentException("Missing client-first message");
    }
    if (!message.startsWith(GS2_HEADER))
    {
      if (message.startsWith("y,") || message.startsWith("p="))
      {
        throw new IllegalArgumentException("Channel binding is not supported");
      }
      throw new IllegalArgumentException("Invalid GS2 header, only \"n,,\" is supported");
    }
    String[] attributes = message.substring(GS2_HEADER.length()).split(",", -1);
    if (attributes.length < 2 || !attributes[0].startsWith("n=") || !attributes[1].startsWith("r="))
    {
      throw new IllegalArgumentException("Invalid client-first message");
    }
    String nonce = attributes[1].substring(2);
    if (nonce.isEmpty() || !nonce.chars().allMatch(c -> c >= 0x21 && c <= 0x7e))
    {
      throw new IllegalArgumentException("Invalid client nonce");
    }
    return new String[] { decodeSaslName(attributes[0].substring(2)), nonce };
  }

  private static String decodeSaslName(String name)
  {
    if (name.isEmpty())
    {
      throw new IllegalArgumentException("Empty user name");
    }
    StringBuilder s = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c != '=')
      {
        s.append(c);
      }
      else if (name.startsWith("=2C", i))
      {
        s.append(',');
        i += 2;
      }
      else if (name.startsWith("=3D", i))
      {
        s.append('=');
        i += 2;
      }
      else
      {
        throw new IllegalArgumentException("Invalid escape in user name");
      }
    }
    return s.toString();
  }

  private byte[] hmac(byte[] key, byte[] data)
    throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance(bundle.getMacAlgorithmName());
    mac.init(new SecretKeySpec(key, bundle.getMacAlgorithmName()));
    return mac.doFinal(data);
  }

  /**
   * Gives the salt, iteration count and keys of a user by name. For a name with no user, the
   * salt and count are still given.
   */
  public interface IUserKeyFactory
  {
    /**
     * The user's salt; the same in every handshake for the name, whether the user exists or not.
     */
    byte[] getSalt(String username);

    int getIterationCount(String username);

    /**
     * The user's StoredKey and ServerKey for that salt and iteration count, or null when there
     * is no such user.
     */
    UserKeys getUserKeys(String username);
  }

  /**
   * A user's StoredKey = H(ClientKey) and ServerKey, as RFC 5802 defines them.
   */
  public static final class UserKeys
  {
    public UserKeys(byte[] storedKey, byte[] serverKey)
    {
      this.storedKey = storedKey;
      this.serverKey = serverKey;
    }

    public byte[] getStoredKey()
    {
      return storedKey;
    }

    public byte[] getServerKey()
    {
      return serverKey;
    }

    private final byte[] storedKey;
    private final byte[] serverKey;
  }

  private static final String GS2_HEADER = "n,,";
  private static final String CHANNEL_BINDING =
    "c=" + Base64.getEncoder().encodeToString(GS2_HEADER.getBytes(StandardCharsets.US_ASCII));
  private static final int SERVER_NONCE_LENGTH = 24;
  private static final SecureRandom random = new SecureRandom();

  private final NiagaraStationAlgorithmBundle bundle;
  private final IUserKeyFactory keyFactory;
  private String username;
  private String nonce;
  private String clientFirstMessageBare;
  private String serverFirstMessage;
  private boolean finished;
  private volatile boolean verified;
}
