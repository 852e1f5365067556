/*
 * Supplies a minimal NiagaraWebSession whose attributes sit in a concurrent map and whose
 * lifecycle calls do nothing. StubHttpSession creates it, and it copies that session's id once at
 * construction. Invalidation and authentication are no-ops and isValid reports true throughout.
 * Attribute access logs its key and value at FINEST under the "web" logger.
 */
package com.tridium.web.stub;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.web.session.NiagaraWebSession;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpSession;

public class StubNiagaraWebSession
  implements NiagaraWebSession
{
  public StubNiagaraWebSession(HttpSession httpSession)
  {
    // The id is copied, so a later setId here and the HttpSession's id are independent.
    id = httpSession.getId();
    this.creationTime = System.currentTimeMillis();
  }

//region Lifecycle

  @Override
  public String getSuperId() { return superId; }

  public void setSuperId(String superId)
  {
    // The permission is checked only when a SecurityManager is installed; a denied check throws
    // SecurityException before superId changes.
    NiagaraBasicPermission initPermission = new NiagaraBasicPermission("MODIFY_SESSION_IDS");
    SecurityManager sm = System.getSecurityManager();
    if(sm != null)
    {
      sm.checkPermission(initPermission);
    }

    this.superId = superId;
  }

  public void setId(String id) { this.id = id; }

  public Map<String, String> getSessionInfo() { return Collections.emptyMap(); }

  public String getRemoteHost() { return "127.0.0.1"; }

  public long getCreationTime() { return creationTime; }

  @Override
  public String getId() { return id; }

  public String getAuditTarget()
  {
    // auditTarget is static, so the first call on any instance looks up the BWebService path and
    // every instance reuses it afterwards.
    if (auditTarget == null)
    {
      BWebService webService = (BWebService) Sys.getService(BWebService.TYPE);
      auditTarget = webService.toPathString();
    }
    return auditTarget;
  }

  @Override
  public void invalidate()
  {
  }

  public void invalidate(LoginFailureCause cause)
  {
  }

  @Override
  public boolean isValid() { return true; }

  public void doSetAuthenticated(BUser user)
  {

  }

//endregion

//region Attributes

  @Override
  public Set<String> getAttributeKeys()
  {
    // The returned set is the map's live key view, so later puts and removes show up in it.
    Set<String> attributeKeys = attributes.keySet();

    LOGGER.finest(() -> {
      StringJoiner joiner = new StringJoiner(",");
      for(String attributeKey : attributeKeys)
      {
        joiner.add(attributeKey);
      }
      return String.format("%s, getAttributes: keys = [%s]", getId(), joiner.toString());
    });

    return attributeKeys;
  }

  @Override
  public <V> V getAttribute(String key)
  {
    // The cast is unchecked; a value of the wrong type fails with ClassCastException where the
    // caller assigns it.
    V value = (V) attributes.get(key);

    LOGGER.finest(() -> String.format("%s: getAttribute, key = [%s], value = [%s]", getId(), key, value));

    return value;
  }

  @Override
  public Object setAttribute(String key, Object value)
  {
    LOGGER.finest(() -> String.format("%s: setAttribute, key = [%s], value = [%s]", getId(), key, value));

    // ConcurrentHashMap rejects null values, so null means removal; the previous value is returned
    // either way.
    if (value == null)
    {
      return attributes.remove(key);
    }

    return attributes.put(key, value);
  }

  @Override
  public <V> V removeAttribute(String key)
  {
    V value = (V) attributes.remove(key);

    LOGGER.finest(() -> String.format("%s: removeAttribute, key = [%s], value = [%s]", getId(), key, value));

    return value;
  }

//endregion

  private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<>();
  private String superId;
  private final long creationTime;
  private String id;
  private static String auditTarget;
  private static final Logger LOGGER = Logger.getLogger("web");
}
