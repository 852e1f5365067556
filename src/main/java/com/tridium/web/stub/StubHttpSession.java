/*
 * Provides an in-memory HttpSession for code that needs a servlet session without a running
 * server. Attributes live in a map created on first put. setAttribute, removeAttribute and
 * invalidate all route through putValue and removeValue, which fire HttpSessionBindingListener
 * callbacks. Construction stores a StubNiagaraWebSession under the key that
 * WebSessionUtil.getSession reads, so that lookup finds a Niagara session instead of throwing.
 * Timeouts are kept in milliseconds and only isExpired consults them.
 */
package com.tridium.web.stub;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class StubHttpSession
  implements HttpSession
{
  public StubHttpSession()
  {
    // Last access starts equal to creation, which is what isNew compares; the id field initializer
    // has already run, so the StubNiagaraWebSession built here copies the id "id".
    creationTime = System.currentTimeMillis();
    lastAccessed = creationTime;
    setAttribute("javax.baja.web.niagaraWebSession", new StubNiagaraWebSession(this));
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public long getCreationTime()
  {
    return creationTime;
  }

  @Override
  public synchronized long getLastAccessedTime()
  {
    return lastAccessed;
  }

  public synchronized void setLastAccessedTime(long lastAcc)
  {
    lastAccessed = lastAcc;
  }

  @Deprecated
  @Override
  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  @Override
  public ServletContext getServletContext()
  {
    return null;
  }

  @Override
  public Enumeration<String> getAttributeNames()
  {
    // Before the first put there is no map, so an empty enumeration is returned.
    if (values == null)
    {
      return Collections.emptyEnumeration();
    }
    return Collections.enumeration(values.keySet());
  }

  @Deprecated
  @Override
  public synchronized String[] getValueNames()
  {
    String[] res;
    if (values == null)
    {
      res = new String[0];
    }
    else
    {
      res = values.keySet().toArray(new String[values.keySet().size()]);
    }
    return res;
  }

  @Override
  public Object getAttribute(String name)
  {
    if (values == null)
    {
      return null;
    }
    return values.get(name);
  }

  @Deprecated
  @Override
  public synchronized Object getValue(String name)
  {
    if (values == null)
    {
      return null;
    }
    return values.get(name);
  }

  @Override
  public void setAttribute(String name, Object value)
  {
    putValue(name, value);
  }

  @Deprecated
  @Override
  public synchronized void putValue(String name, Object value)
  {
    if (value == null)
    {
      // Just like a put, but passing null is the same as a removeValue().
      removeValue(name);
      return;
    }

    if (values == null)
    {
      values = new HashMap<>(3);
    }

    // The new value is notified before it enters the map; the old value is unbound only when a
    // different object replaced it, so putting the same listener twice calls valueBound twice and
    // valueUnbound never.
    if (value instanceof HttpSessionBindingListener)
    {
      ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
    }

    Object old = values.put(name, value);
    if (old instanceof HttpSessionBindingListener && old != value)
    {
      ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  @Override
  public void removeAttribute(String name)
  {
    removeValue(name);
  }

  @Deprecated
  @Override
  public synchronized void removeValue(String name)
  {
    if (values == null)
    {
      return;
    }

    Object value = values.remove(name);
    if (value instanceof HttpSessionBindingListener)
    {
      ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  @Override
  public synchronized void invalidate()
  {
    if (values != null)
    {
      // Keys are copied first because removeValue changes the map, and removing while iterating
      // the live key set would throw ConcurrentModificationException; this also removes the stored
      // StubNiagaraWebSession, after which WebSessionUtil.getSession(HttpSession) throws
      // IllegalStateException.
      String[] keys = values.keySet().toArray(new String[values.keySet().size()]);
      for (String key : keys)
      {
        removeValue(key);
      }
    }
  }

  @Override
  public boolean isNew()
  {
    // Stays true until setLastAccessedTime stores a time different from the creation time.
    return lastAccessed == creationTime;
  }

  @Override
  public int getMaxInactiveInterval()
  {
    // Stored in milliseconds; the default 600000 reads back as 600 seconds.
    return (int)(maxInactive / 1000);
  }

  @Override
  public void setMaxInactiveInterval(int max)
  {
    maxInactive = max * 1000L;
  }

  public boolean isExpired()
  {
    // Any negative interval, for example setMaxInactiveInterval(-1) giving -1000, means the
    // session never expires.
    if (maxInactive < 0)
    {
      return false; // Eternal
    }
    return lastAccessed + maxInactive < System.currentTimeMillis();
  }

  private String id = "id";
  private long creationTime;
  private long lastAccessed;
  private boolean isNew;
  private Map<String, Object> values;
  private long maxInactive = 600000L;
}
