/* Stand-in for the host station framework that loads this module. */
package javax.baja.agent;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A presentation view: an agent made from a presentation file. This station has none.
 */
public abstract class BAbstractPxView
  extends BObject
  implements AgentInfo
{
  public static final Type TYPE = Sys.loadType(BAbstractPxView.class);

  /**
   * The type spec of the media the view is drawn for.
   */
  public abstract String getMedia();
}
