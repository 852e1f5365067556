/* Stand-in for the host station framework that loads this module. */
package com.tridium.util;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.BAbstractPxView;

public final class PxUtil
{
  private PxUtil()
  {
  }

  /**
   * An agent standing for a presentation view.
   */
  public abstract static class PxAgent
    implements AgentInfo
  {
    public abstract BAbstractPxView getPxView();
  }
}
