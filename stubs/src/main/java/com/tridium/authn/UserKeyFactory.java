/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.nre.auth.ScramServer;

/**
 * The SCRAM keys of the station's users, derived from the passwords in the station's settings
 * as RFC 5802 defines them. A name's salt is the hash of a secret made once per run and the name,
 * so every handshake for a name agrees, and names with no user get a salt too.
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
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(SECRET);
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
   * Null when no user of that name has a password.
   */
  @Override
  public ScramServer.UserKeys getUserKeys(String username)
  {
    BUser user = ((BUserService)Sys.getService(BUserService.TYPE)).getUser(username);
    if (user == null || user.getPassword() == null)
      return null;
    try
    {
      byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(user.getPassword().toCharArray(), getSalt(username), ITERATIONS, 256)).getEncoded();
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(saltedPassword, "HmacSHA256"));
      byte[] clientKey = mac.doFinal("Client Key".getBytes(StandardCharsets.US_ASCII));
      byte[] serverKey = mac.doFinal("Server Key".getBytes(StandardCharsets.US_ASCII));
      return new ScramServer.UserKeys(MessageDigest.getInstance("SHA-256").digest(clientKey), serverKey);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static final int ITERATIONS = 10000;
  private static final byte[] SECRET = new SecureRandom().generateSeed(32);
}
