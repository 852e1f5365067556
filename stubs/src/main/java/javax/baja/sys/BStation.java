/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.io.File;

/**
 * The root component of a running station, with its name and home folder.
 */
public class BStation
  extends BComponent
{
  public BStation(String stationName, File home)
  {
    this.stationName = stationName;
    this.home = home;
  }

  /**
   * The name shown to users; null when the station has none.
   */
  public String getStationDisplayName(Context cx)
  {
    return stationName;
  }

  public File getHome()
  {
    return home;
  }

  private final String stationName;
  private final File home;
}
