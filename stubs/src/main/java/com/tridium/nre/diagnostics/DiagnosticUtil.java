/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.diagnostics;

import java.util.logging.Logger;

/**
 * Records how long measured operations took, in the log named "diagnostics." plus the key.
 */
public final class DiagnosticUtil
{
  private DiagnosticUtil()
  {
  }

  public static void completeDuration(long nanos, String key, String source)
  {
    Logger.getLogger("diagnostics." + key).fine(key + " from " + source + ": " + nanos / 1_000_000L + " ms");
  }
}
