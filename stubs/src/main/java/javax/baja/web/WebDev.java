/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

/**
 * Switches for serving a module's scripts unbuilt, for development; set by the system property
 * "webdev.&lt;name&gt;".
 */
public final class WebDev
{
  public static WebDev get(String name)
  {
    return new WebDev(Boolean.getBoolean("webdev." + name));
  }

  private WebDev(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  private final boolean enabled;
}
