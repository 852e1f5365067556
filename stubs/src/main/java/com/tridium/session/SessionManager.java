/* Stand-in for the host station framework that loads this module. */
package com.tridium.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

/**
 * Keeps the authenticated Subject of each logged-in session by its super id.
 */
public final class SessionManager
{
  private SessionManager()
  {
  }

  public static void registerAuthenticatedSubject(String superId, Subject subject)
  {
    subjects.put(superId, subject);
  }

  /**
   * The Subject of the session, or null when the session has not logged in.
   */
  public static Subject getAuthenticatedSubjectFromSession(String superId)
  {
    return superId == null ? null : subjects.get(superId);
  }

  private static final Map<String, Subject> subjects = new ConcurrentHashMap<>();
}
