/* Stand-in for the host station framework that loads this module. */
package com.tridium.session;

/**
 * A user session of the station.
 */
public interface NiagaraSession
{
  String getId();

  /**
   * The id under which the session's authenticated Subject is registered.
   */
  String getSuperId();

  void invalidate();

  /**
   * Milliseconds until the session times out, or -1 when it does not time out.
   */
  default long getSessionTimeRemaining()
  {
    return -1;
  }

  /**
   * Restart the countdown, counting offset milliseconds as already passed.
   */
  default void resetSessionTimeout(long offset)
  {
  }
}
