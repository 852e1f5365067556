/* Stand-in for the host station framework that loads this module. */
package com.tridium.util.warmup;

import java.io.InterruptedIOException;

import javax.baja.sys.BObject;

/**
 * Warm-up work that runs after the station starts. It stops when its thread is interrupted and
 * pauses while users are active, so that it never slows their requests.
 */
public abstract class BWarmupConfig
  extends BObject
{
  /**
   * Called between steps of warm-up work.
   */
  public static void checkInterrupted()
    throws InterruptedIOException
  {
    try
    {
      while (!Thread.currentThread().isInterrupted() &&
             System.currentTimeMillis() - lastActivity < YIELD_MILLIS)
        Thread.sleep(YIELD_MILLIS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedIOException("Warm-up interrupted");
  }

  /**
   * Note that a user was just active.
   */
  protected static void activity()
  {
    lastActivity = System.currentTimeMillis();
  }

  private static final long YIELD_MILLIS = 100;
  private static volatile long lastActivity;
}
