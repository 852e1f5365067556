/* Stand-in for the host station framework that loads this module. */
package com.tridium.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

public final class ThrowableUtil
{
  private ThrowableUtil()
  {
  }

  /**
   * The first SecurityException in the chain of causes, if any.
   */
  public static Optional<SecurityException> toSecurity(Throwable t)
  {
    for (Throwable c = t; c != null; c = c.getCause())
      if (c instanceof SecurityException) return Optional.of((SecurityException)c);
    return Optional.empty();
  }

  public static String dumpToString(Throwable t)
  {
    StringWriter out = new StringWriter();
    if (t != null) t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
