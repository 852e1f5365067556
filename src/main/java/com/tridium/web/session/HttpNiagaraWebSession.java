package com.tridium.web.session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The web session of an HttpSession: its attributes are the HttpSession's attributes, and
 * invalidating it invalidates the HttpSession. It keeps the countdown to the session timeout that
 * pages show; requests that do not reset it do not restart it.
 */
public final class HttpNiagaraWebSession
  implements NiagaraWebSession
{
  public HttpNiagaraWebSession(HttpSession httpSession)
  {
    this.httpSession = httpSession;
    countdownStart = httpSession.getCreationTime();
  }

//region Lifecycle

  @Override
  public String getId()
  {
    return httpSession.getId();
  }

  @Override
  public String getSuperId()
  {
    return superId;
  }

  @Override
  public void setSuperId(String superId)
  {
    this.superId = superId;
  }

  @Override
  public void invalidate()
  {
    httpSession.invalidate();
  }

  @Override
  public boolean isValid()
  {
    try
    {
      httpSession.getCreationTime();
      return true;
    }
    catch (IllegalStateException e)
    {
      return false;
    }
  }

  @Override
  public long getSessionTimeRemaining()
  {
    long timeout = httpSession.getMaxInactiveInterval() * 1000L;
    if (timeout <= 0)
      return -1;
    return Math.max(0, countdownStart + timeout - System.currentTimeMillis());
  }

  /**
   * Restart the countdown as if it had started offset milliseconds ago.
   */
  @Override
  public void resetSessionTimeout(long offset)
  {
    countdownStart = System.currentTimeMillis() - offset;
  }

//endregion

//region Attributes

  @Override
  public Set<String> getAttributeKeys()
  {
    return new HashSet<>(Collections.list(httpSession.getAttributeNames()));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <V> V getAttribute(String key)
  {
    return (V)httpSession.getAttribute(key);
  }

  /**
   * A null value removes the attribute. The previous value is returned either way.
   */
  @Override
  public Object setAttribute(String key, Object value)
  {
    Object previous = httpSession.getAttribute(key);
    httpSession.setAttribute(key, value);
    return previous;
  }

  @Override
  public <V> V removeAttribute(String key)
  {
    V value = getAttribute(key);
    httpSession.removeAttribute(key);
    return value;
  }

//endregion

  private final HttpSession httpSession;
  private volatile String superId;
  private volatile long countdownStart;
}
