/* Stand-in for the host station framework that loads this module. */
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * An ordered, mutable list of agents.
 */
public final class AgentList
{
  public AgentList(List<AgentInfo> agents)
  {
    this.agents = new ArrayList<>(agents);
  }

  public int size()
  {
    return agents.size();
  }

  public AgentInfo get(int index)
  {
    return agents.get(index);
  }

  public void remove(AgentInfo agent)
  {
    agents.remove(agent);
  }

  /**
   * A new list of the agents that pass the filter.
   */
  public AgentList filter(Predicate<? super AgentInfo> filter)
  {
    List<AgentInfo> kept = new ArrayList<>();
    for (AgentInfo agent : agents)
      if (filter.test(agent)) kept.add(agent);
    return new AgentList(kept);
  }

  private final List<AgentInfo> agents;
}
