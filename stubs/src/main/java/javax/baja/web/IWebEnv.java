/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;

/**
 * A web environment: which views a request's target offers and how they are chosen.
 */
public interface IWebEnv
{
  AgentList getViews(WebOp op);

  AgentInfo getView(AgentList views, String viewId);

  AgentInfo getDefaultView(WebOp op, AgentList views);

  AgentInfo translate(WebOp op, AgentInfo view);

  BIWebProfile getWebProfile(WebOp op);

  BOrd getHomePage(WebOp op);
}
