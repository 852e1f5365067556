/* Stand-in for the host station framework that loads this module. */
package javax.baja.authn;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * A way of logging in to the station.
 */
public abstract class BAuthenticationScheme
  extends BObject
{
  protected BAuthenticationScheme(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getDisplayName(Context cx)
  {
    return name;
  }

  /**
   * A new instance of the first agent on this scheme's type that is of the class, or null.
   */
  public Object getAgentOn(Class<?> cls)
  {
    AgentList agents = Sys.getRegistry().getAgents(getType());
    for (int i = 0; i < agents.size(); i++)
    {
      AgentInfo agent = agents.get(i);
      if (cls.isAssignableFrom(agent.getAgentType().getTypeClass()))
        return agent.getInstance();
    }
    return null;
  }

  private final String name;
}
