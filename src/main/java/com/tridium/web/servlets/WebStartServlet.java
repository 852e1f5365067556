package com.tridium.web.servlets;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The paths of the desktop client's web start.
 */
public final class WebStartServlet
{
  private WebStartServlet()
  {
  }

  /**
   * The link that starts the desktop client at the station path.
   */
  public static String makeWbLitePath(String initialPath)
  {
    return "/webstart/nwl_redirect?path=" + URLEncoder.encode(initialPath, StandardCharsets.UTF_8);
  }
}
