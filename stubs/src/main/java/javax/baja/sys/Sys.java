/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.registry.Registry;

import com.tridium.sys.license.NLicenseManager;

/**
 * The running station: its types, services and licence manager.
 */
public final class Sys
{
  private Sys()
  {
  }

  /**
   * The type of a class, made and registered on first use.
   */
  public static Type loadType(Class<?> cls)
  {
    Type type = loaded.get(cls);
    if (type == null)
    {
      type = new Type(cls, moduleOf(cls));
      Type known = loaded.putIfAbsent(cls, type);
      if (known != null) return known;
      registry.register(type);
    }
    return type;
  }

  public static Type getType(String spec)
  {
    return (Type)registry.getType(spec);
  }

  public static Registry getRegistry()
  {
    return registry;
  }

  /**
   * The station's service of the type; fails if the station has none.
   */
  public static BIService getService(Type type)
  {
    return findService(type).orElseThrow(() -> new IllegalStateException("Service not found: " + type));
  }

  public static Optional<BIService> findService(Type type)
  {
    BComponent services = station == null ? null : (BComponent)station.get("Services");
    if (services != null)
    {
      SlotCursor<Property> cursor = services.getProperties();
      while (cursor.next(BIService.class))
        if (cursor.get().getType().is(type)) return Optional.of((BIService)cursor.get());
    }
    return Optional.empty();
  }

  public static BStation getStation()
  {
    return station;
  }

  /**
   * Start serving the station; called by the station's start.
   */
  public static void setStation(BStation running)
  {
    station = running;
  }

  public static NLicenseManager getLicenseManager()
  {
    return licenseManager;
  }

  public static String getBajaVendor()
  {
    return "baja";
  }

  private static String moduleOf(Class<?> cls)
  {
    String pkg = cls.getPackage().getName();
    if (pkg.startsWith("com.tridium.web") || pkg.startsWith("javax.baja.web")) return "web";
    if (pkg.equals("station")) return "station";
    return "baja";
  }

  private static final Map<Class<?>, Type> loaded = new ConcurrentHashMap<>();
  private static final Registry registry = new Registry();
  private static final NLicenseManager licenseManager = new NLicenseManager();
  private static volatile BStation station;
}
