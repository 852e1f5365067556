/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.util;

import java.security.AccessControlContext;
import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.SubjectDomainCombiner;

public final class SecurityManagerUtil
{
  private SecurityManagerUtil()
  {
  }

  /**
   * The context combined with the Subject the current thread runs as, so privileged work keeps
   * acting for that Subject.
   */
  public static AccessControlContext addSubjectToContext(AccessControlContext context)
  {
    Subject subject = Subject.getSubject(AccessController.getContext());
    return subject == null ? context : new AccessControlContext(context, new SubjectDomainCombiner(subject));
  }
}
