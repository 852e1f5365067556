package com.tridium.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The login cookies. Their values travel URL-encoded, so any user name fits in a cookie header;
 * the cookies handed to callers hold the plain values.
 */
public final class CookieUtil
{
  private CookieUtil()
  {
  }

  /**
   * A cookie for the whole station, hidden from scripts. A max age of 0 deletes it.
   */
  public static Cookie createCookie(String name, String value, int maxAge)
  {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setMaxAge(maxAge);
    return encodeCookie(cookie);
  }

  /**
   * The request's cookie of that name with its plain value, or null when the request has none.
   */
  public static Cookie getCookieFromName(HttpServletRequest request, String name)
  {
    Cookie[] cookies = request.getCookies();
    if (cookies == null)
      return null;
    for (Cookie cookie : cookies)
    {
      if (cookie.getName().equals(name))
      {
        Cookie plain = new Cookie(name, URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8));
        plain.setPath("/");
        return plain;
      }
    }
    return null;
  }

  /**
   * Encode the cookie's plain value for the header.
   */
  public static Cookie encodeCookie(Cookie cookie)
  {
    cookie.setValue(URLEncoder.encode(cookie.getValue(), StandardCharsets.UTF_8));
    return cookie;
  }

  /**
   * How long remembered choices are kept: one year, in seconds.
   */
  public static final int COOKIE_AGE = 365 * 24 * 60 * 60;
}
