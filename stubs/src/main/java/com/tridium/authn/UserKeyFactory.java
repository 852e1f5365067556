/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramServer;

/**
 * The SCRAM keys of the station's users, derived from the passwords in the station's settings:
 * SaltedPassword = PBKDF2-HMAC-SHA-256(password, salt, iterations), ClientKey = HMAC(SaltedPassword,
 * "Client Key"), StoredKey = H(ClientKey), ServerKey = HMAC(SaltedPassword, "Server Key").
 * A user's salt is H(station secret + user name), the secret being made once per run, so every
 * handshake for a name agrees and names with no user get a salt too.
 */
public class UserKeyFactory
  implements ScramServer.IUserKeyFactory
{
  /**
   * The keys for the users of the scheme; all password schemes share the one user store here.
   */
  public UserKeyFactory(Type schemeType)
  {
  }

  @Override
  public byte[] getSalt(String username)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance(bundle.getMessageDigestAlgorithmName());
      digest.update(secret);
      return digest.digest(username.getBytes(StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int getIterationCount(String username)
  {
    return ITERATIONS;
  }

  /**
   * Null for a name with no user or a user with no password. Those still cost one key
   * derivation, so the time taken does not tell them apart.
   */
  @Override
  public ScramServer.UserKeys getUserKeys(String username)
  {
    BUser user = ((BUserService)Sys.getService(BUserService.TYPE)).getUser(username);
    String password = user == null ? null : user.getPassword();
    try
    {
      if (password == null || password.isEmpty())
      {
        deriveKeys("\u0000", getSalt(username), ITERATIONS);
        return null;
      }
      return deriveKeys(password, getSalt(username), ITERATIONS);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static ScramServer.UserKeys deriveKeys(String password, byte[] salt, int iterations)
    throws GeneralSecurityException
  {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
    byte[] saltedPassword;
    try
    {
      saltedPassword = SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
    }
    finally
    {
      spec.clearPassword();
    }
    try
    {
      String macName = bundle.getMacAlgorithmName();
      Mac mac = Mac.getInstance(macName);
      mac.init(new SecretKeySpec(saltedPassword, macName));
      byte[] clientKey = mac.doFinal("Client Key".getBytes(StandardCharsets.US_ASCII));
      byte[] serverKey = mac.doFinal("Server Key".getBytes(StandardCharsets.US_ASCII));
      byte[] storedKey = MessageDigest.getInstance(bundle.getMessageDigestAlgorithmName()).digest(clientKey);
      return new ScramServer.UserKeys(storedKey, serverKey);
    }
    finally
    {
      Arrays.fill(saltedPassword, (byte)0);
    }
  }

  private static byte[] newSecret()
  {
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    return secret;
  }

  private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
  private static final int ITERATIONS = 10000;
  private static final NiagaraStationAlgorithmBundle bundle = NiagaraStationAlgorithmBundle.getInstance();
  private static final byte[] secret = newSecret();
}
