/* Stand-in for the host station framework that loads this module. */
package com.tridium.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class HttpUtil
{
  private HttpUtil()
  {
  }

  /**
   * Decode a URL-encoded UTF-8 text.
   */
  public static String decodeUrl(String s)
  {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
