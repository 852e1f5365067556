package com.tridium.web.warmup;

import com.tridium.util.warmup.BWarmupConfig;

/**
 * The web module's part in the station's warm-up.
 */
public final class BWebWarmupConfig
  extends BWarmupConfig
{
  /**
   * Note a web request, so that warm-up work pauses for the user.
   */
  public static void webActivity()
  {
    activity();
  }
}
