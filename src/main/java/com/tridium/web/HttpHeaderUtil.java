package com.tridium.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for HTTP header values.
 */
public final class HttpHeaderUtil
{
  private HttpHeaderUtil()
  {
  }

  /**
   * A Content-Disposition value that downloads the content under the file name. The plain name
   * keeps ASCII with quotes and control characters replaced; the UTF-8 name carries it exactly.
   *
   * @param fileName the name to save the content under
   * @param stripPath true when the name comes from a request and may carry a path: only its last
   *                  segment is kept
   */
  public static String getContentDispositionFileName(String fileName, boolean stripPath)
  {
    String name = stripPath ? fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1) : fileName;
    String ascii = name.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_");
    String utf8 = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + utf8;
  }
}
