package com.tridium.web;

import com.tridium.nre.util.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Content negotiation for the module's JSON answers. A client asks for plain JSON with
 * "application/json", or for one protocol at one version with a custom media type such as
 * "application/vnd.views+json;version=1".
 */
public class RestUtil
{
  public RestUtil(HttpServletRequest req, HttpServletResponse resp)
  {
    this.resp = resp;
    String header = req.getHeader("Accept");
    if (header != null)
    {
      for (String range : header.split(","))
      {
        Matcher m = JSON.matcher(range.trim());
        if (m.matches())
        {
          accept = new Accept(m.group(1), m.group(2), m.group(3));
          break;
        }
      }
    }
  }

  public boolean acceptJson()
  {
    return accept != null;
  }

  /**
   * The first JSON media type the request accepts.
   */
  public Accept getJsonAccept()
  {
    return accept;
  }

  /**
   * Answer in the accepted custom media type, or else in the given content type.
   */
  public RestUtil respond(Accept accept, String contentType)
  {
    resp.setContentType((accept.isCustomMediaType() ? accept.mediaType : contentType) + ";charset=UTF-8");
    return this;
  }

  public RestUtil respondNoCache()
  {
    resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);
    return this;
  }

  public static class Accept
  {
    Accept(String mediaType, String protocol, String version)
    {
      this.mediaType = mediaType;
      this.protocol = protocol;
      this.version = version;
    }

    public boolean isCustomMediaType()
    {
      return protocol != null;
    }

    public String getCustomProtocol()
    {
      return protocol;
    }

    /**
     * The version the custom media type asks for; 0 when it names none or none that parses.
     */
    public Version getCustomVersion()
    {
      try
      {
        return new Version(version);
      }
      catch (RuntimeException e)
      {
        return new Version("0");
      }
    }

    private final String mediaType;
    private final String protocol;
    private final String version;
  }

  private static final Pattern JSON = Pattern.compile(
    "(application/(?:json|vnd\\.([\\w.-]+)\\+json))\\s*(?:;.*?\\bversion=([^;\\s]+))?(?:[;\\s].*)?", Pattern.CASE_INSENSITIVE);

  private final HttpServletResponse resp;
  private Accept accept;
}
