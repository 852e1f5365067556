package com.tridium.web;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.web.WebOp;

/**
 * Keeps presentation views only for a request that has a web profile to draw them; other views
 * pass.
 */
public final class PxViewFilter
  extends AgentFilter
{
  public PxViewFilter(WebOp op)
  {
    this.op = op;
  }

  @Override
  public boolean test(AgentInfo agent)
  {
    return !agent.getAgentType().is(WebEnv.pxView) || op.getWebEnv().getWebProfile(op) != null;
  }

  private final WebOp op;
}
