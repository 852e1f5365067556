/* Stand-in for the host station framework that loads this module. */
package javax.baja.agent;

import java.util.function.Predicate;

import javax.baja.security.BPermissions;

/**
 * Decides which agents of a list are kept.
 */
public abstract class AgentFilter
  implements Predicate<AgentInfo>
{
  /**
   * Keeps the agents whose required permissions the given permissions cover.
   */
  public static AgentFilter has(BPermissions permissions)
  {
    return of(agent -> permissions.has(agent.getRequiredPermissions()));
  }

  public static AgentFilter and(AgentFilter a, AgentFilter b)
  {
    return of(agent -> a.test(agent) && b.test(agent));
  }

  private static AgentFilter of(Predicate<AgentInfo> test)
  {
    return new AgentFilter()
    {
      @Override
      public boolean test(AgentInfo agent)
      {
        return test.test(agent);
      }
    };
  }
}
