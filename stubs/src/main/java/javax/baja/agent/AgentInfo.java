/* Stand-in for the host station framework that loads this module. */
package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * An agent type registered on a target type.
 */
public interface AgentInfo
{
  /**
   * The agent's type spec, e.g. "web:FileDownloadView".
   */
  String getAgentId();

  TypeInfo getAgentType();

  BPermissions getRequiredPermissions();

  BObject getInstance();

  String getDisplayName(Context cx);
}
