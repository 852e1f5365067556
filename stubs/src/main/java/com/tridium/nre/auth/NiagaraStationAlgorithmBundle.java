/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.auth;

/**
 * The algorithms the station's SCRAM logins use: SHA-256 and HMAC-SHA-256.
 */
public final class NiagaraStationAlgorithmBundle
{
  private NiagaraStationAlgorithmBundle()
  {
  }

  public static NiagaraStationAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  /**
   * The hash name, lower case; it also names the hash in the SCRAM header, upper-cased.
   */
  public String getMessageDigestAlgorithmName()
  {
    return "sha-256";
  }

  public String getMacAlgorithmName()
  {
    return "HmacSHA256";
  }

  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();
}
