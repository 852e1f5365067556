/* Stand-in for the host station framework that loads this module. */
package station;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.web.BDefaultLoginTemplate;
import com.tridium.web.authn.BHttpDigestCallbackHandler;
import com.tridium.web.authn.BWebDigestCallbackHandler;
import com.tridium.web.filters.AddSubjectFilter;
import com.tridium.web.filters.FileOrdTargetFilter;
import com.tridium.web.filters.OrdTargetFilter;
import com.tridium.web.filters.TridiumSecurityFilter;
import com.tridium.web.filters.TypeTargetResolverFilter;
import com.tridium.web.filters.ViewFilter;
import com.tridium.web.filters.WebOpFilter;
import com.tridium.web.filters.WebServletRedirectFilter;
import com.tridium.web.filters.WebStartServletFilter;
import com.tridium.web.filters.cache.FileCacheFilter;
import com.tridium.web.filters.cache.HeapMemoryFileCache;
import com.tridium.web.http.BHttpHeaderSecurityDashboardItemProvider;
import com.tridium.web.servlets.BFileDownloadView;
import com.tridium.web.servlets.CspReportServlet;
import com.tridium.web.servlets.DefaultServlet;
import com.tridium.web.servlets.FileServlet;
import com.tridium.web.servlets.LoginFileServlet;
import com.tridium.web.servlets.LoginServlet;
import com.tridium.web.servlets.LogoutServlet;
import com.tridium.web.servlets.OrdServlet;
import com.tridium.web.servlets.PreloginServlet;
import com.tridium.web.servlets.SessionTimeoutServlet;
import com.tridium.web.servlets.SpeedTestServlet;
import com.tridium.web.servlets.ViewAllOrdServlet;
import com.tridium.web.servlets.WebErrorHandler;
import com.tridium.web.session.WebSessionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.file.BIFile;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.spy.BSpy;
import javax.baja.spy.BSpyExporter;
import javax.baja.spy.BSpyView;
import javax.baja.spy.Spy;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.http.BGenericHttpHeaderProvider;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Plays the station that loads the web module: boots the station a settings file describes and
 * serves the module's filters and servlets through embedded Jetty, bound to the loopback address.
 */
public final class Station
{
  private Station()
  {
  }

  public static void main(String[] args)
    throws Exception
  {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/station.properties"))
    {
      settings.load(in);
    }
    Server server = start(settings);
    Logger.getLogger("station").info("Station serving " + server.getURI());
    server.join();
  }

  /**
   * Boot the station and start serving it; warm-up then runs in the background.
   */
  public static Server start(Properties settings)
    throws Exception
  {
    boot(settings);
    Server server = serve(settings);
    server.start();
    Thread warmup = new Thread(() -> warmUp(settings), "warmup");
    warmup.setDaemon(true);
    warmup.start();
    return server;
  }

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  private static void boot(Properties settings)
  {
    // The station exists only in memory and is rebuilt from the settings on each start. Unlike a
    // real station, it is neither read from nor saved to a station database.
    BStation station = new BStation(settings.getProperty("name"), new File(settings.getProperty("home")));
    BComponent services = new BComponent();
    station.add("Services", services);
    services.add("WebService", new BWebService());
    services.add("AuthenticationService", authenticationService(settings));
    services.add("UserService", userService(settings));
    BWebServlet servlet = new BWebServlet();
    servlet.set(BWebServlet.servletName.getName(), BString.make(settings.getProperty("webServlet.name")));
    station.add("WebServlet", servlet);
    Sys.setStation(station);

    // headers first, so that set. lines can reach their providers
    for (String name : settings.stringPropertyNames())
    {
      if (name.startsWith("header."))
        addHeader(name.substring(7), settings.getProperty(name));
    }
    for (String name : settings.stringPropertyNames())
    {
      if (name.startsWith("set."))
        set(station, name.substring(4), settings.getProperty(name));
    }

    // the web module's types, and the agents its module manifest lists
    for (Class<?> cls : new Class<?>[] { BIFile.class, BSpy.class, BSpyView.class, BDefaultLoginTemplate.class,
                                         BHttpDigestCallbackHandler.class, BHttpHeaderSecurityDashboardItemProvider.class,
                                         BOrdParameterResolver.class })
      Sys.loadType(cls);
    Sys.getRegistry().addAgent(Sys.loadType(BWebDigestCallbackHandler.class), "baja:DigestAuthenticationScheme", BPermissions.operatorRead);
    Sys.getRegistry().addAgent(Sys.loadType(BFileDownloadView.class), "baja:IFile", BPermissions.operatorRead);
    Sys.getRegistry().addAgent(Sys.loadType(BSpyExporter.class), "baja:Spy", BPermissions.make(settings.getProperty("spyExporter.permissions")));

    Spy.ROOT.add("securityDashboard", new SecurityDashboardSpy());
  }

  private static BAuthenticationService authenticationService(Properties settings)
  {
    String[] strength = settings.getProperty("passwordStrength").split(",");
    BPasswordAuthenticationScheme.setGlobalPasswordConfiguration(new BGlobalPasswordConfiguration(new BPasswordStrength(
      Integer.parseInt(strength[0].trim()), Integer.parseInt(strength[1].trim()), Integer.parseInt(strength[2].trim()),
      Integer.parseInt(strength[3].trim()), Integer.parseInt(strength[4].trim()))));

    List<BAuthenticationScheme> schemes = new ArrayList<>();
    schemes.add(new BDigestAuthenticationScheme());
    for (String name : settings.stringPropertyNames())
    {
      if (name.startsWith("sso.") && name.endsWith(".loginRedirectURL"))
      {
        String scheme = name.substring(4, name.length() - 17);
        schemes.add(new BSSOAuthenticationScheme(scheme, settings.getProperty("sso." + scheme + ".buttonText", scheme),
          settings.getProperty(name), settings.getProperty("sso." + scheme + ".helpHTML")));
      }
    }
    return new BAuthenticationService(schemes, flag(settings, "authentication.strict"), new BSSOConfiguration(
      flag(settings, "authentication.autoSso"), flag(settings, "authentication.ignoreAutoSsoIfUserCookiePresent"),
      !settings.getProperty("authentication.displaySso", "true").equals("false"),
      settings.getProperty("authentication.rememberDomain", "")));
  }

  private static BUserService userService(Properties settings)
  {
    BUserService users = new BUserService();
    for (String name : settings.stringPropertyNames())
    {
      if (!name.startsWith("user.") || !name.endsWith(".password")) continue;
      String prefix = name.substring(0, name.length() - 8);
      BPermissions permissions = flag(settings, prefix + "superUser")
        ? BPermissions.all
        : BPermissions.make(settings.getProperty(prefix + "permissions", ""));
      users.addUser(new BUser(prefix.substring(5, prefix.length() - 1), settings.getProperty(name), permissions,
        BOrd.make(settings.getProperty(prefix + "home"))), settings.getProperty(prefix + "scheme"));
    }
    return users;
  }

  /**
   * Set a property by its slot path, decoding the text like the property's current value; a new
   * property is added as text.
   */
  private static void set(BStation station, String path, String value)
  {
    int slash = path.lastIndexOf('/');
    BComponent component = (BComponent)BOrd.make("slot:" + path.substring(0, slash)).get(station, null);
    String name = path.substring(slash + 1);
    BValue current = component.get(name);
    try
    {
      if (current == null)
        component.add(name, BString.make(value));
      else
        component.set(name, (BValue)current.asSimple().decodeFromString(value));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot set " + path + " to " + value, e);
    }
  }

  private static void addHeader(String headerName, String headerValue)
  {
    BGenericHttpHeaderProvider header = new BGenericHttpHeaderProvider();
    header.set(BGenericHttpHeaderProvider.headerName.getName(), BString.make(headerName));
    header.set(BGenericHttpHeaderProvider.headerValue.getName(), BString.make(headerValue));
    ((BWebService)Sys.getService(BWebService.TYPE)).getHttpHeaderProviders().add(headerName, header);
  }

  private static boolean flag(Properties settings, String name)
  {
    return Boolean.parseBoolean(settings.getProperty(name));
  }

////////////////////////////////////////////////////////////////
// Serve
////////////////////////////////////////////////////////////////

  private static Server serve(Properties settings)
  {
    Server server = new Server();
    HttpConfiguration http = new HttpConfiguration();
    // stands in for a TLS front end: X-Forwarded-Proto https makes a request secure
    http.addCustomizer(new ForwardedRequestCustomizer());
    ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
    connector.setHost("127.0.0.1");
    connector.setPort(Integer.parseInt(settings.getProperty("port")));
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.addEventListener(new WebSessionListener());
    context.getSessionHandler().setMaxInactiveInterval(Integer.parseInt(settings.getProperty("sessionTimeoutSeconds")));

    filter(context, null, "/*", new TridiumSecurityFilter());
    filter(context, null, "/*", new WebStartServletFilter());
    filter(context, null, "/*", new StationAuthenticator(settings));

    filter(context, null, "/ord/*", new AddSubjectFilter());
    filter(context, null, "/ord/*", new OrdTargetFilter());
    filter(context, null, "/ord/*", new WebServletRedirectFilter());
    filter(context, null, "/ord/*", new WebOpFilter(), "redirectToHome", "true");
    filter(context, null, "/ord/*", new ViewFilter());
    servlet(context, "/ord/*", new OrdServlet());

    filter(context, null, "/views/*", new AddSubjectFilter());
    filter(context, null, "/views/*", new OrdTargetFilter());
    filter(context, null, "/views/*", new WebOpFilter());
    filter(context, null, "/views/*", new ViewFilter());
    servlet(context, "/views/*", new ViewAllOrdServlet());

    filter(context, null, "/resolve", new TypeTargetResolverFilter(), "types", "station:OrdParameterResolver");
    filter(context, null, "/resolve", new WebOpFilter());
    filter(context, null, "/resolve", new ViewFilter());
    servlet(context, "/resolve", new OrdServlet());

    for (String files : new String[] { "file", "module" })
    {
      filter(context, files + "Target", "/" + files + "/*", new FileOrdTargetFilter(), "prefix", files.equals("file") ? "file:^" : "module://");
      filter(context, files, "/" + files + "/*", new FileCacheFilter(), "cacheType", "heapMemory");
      servlet(context, "/" + files + "/*", new FileServlet());
    }

    servlet(context, "/prelogin", new PreloginServlet());
    servlet(context, "/login", new LoginServlet());
    servlet(context, "/login/*", new LoginFileServlet());
    servlet(context, "/logout", new LogoutServlet());
    servlet(context, "/niagaraspeedtest/*", new SpeedTestServlet());
    servlet(context, "/sessionTimeout", new SessionTimeoutServlet());
    servlet(context, "/cspReport", new CspReportServlet());
    servlet(context, "/error", new WebErrorHandler());
    // the root path alone goes to /ord, which sends the user to their home page
    servlet(context, "", new HttpServlet()
    {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
      {
        resp.sendRedirect("/ord");
      }
    });
    servlet(context, "/*", new DefaultServlet());

    ErrorPageErrorHandler errors = new ErrorPageErrorHandler();
    errors.addErrorPage(400, "/error");
    errors.addErrorPage(Throwable.class, "/error");
    context.setErrorHandler(errors);
    server.setHandler(context);
    return server;
  }

  private static void filter(ServletContextHandler context, String name, String path, Filter filter, String... params)
  {
    FilterHolder holder = new FilterHolder(filter);
    if (name != null) holder.setName(name);
    for (int i = 0; i < params.length; i += 2)
      holder.setInitParameter(params[i], params[i + 1]);
    context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
  }

  private static void servlet(ServletContextHandler context, String path, Servlet servlet)
  {
    context.addServlet(new ServletHolder(servlet), path);
  }

////////////////////////////////////////////////////////////////
// Warm-up
////////////////////////////////////////////////////////////////

  /**
   * Cache the files the settings list, by the paths they are served at.
   */
  private static void warmUp(Properties settings)
  {
    for (String path : settings.getProperty("warmup", "").split(","))
    {
      path = path.trim();
      if (path.isEmpty()) continue;
      boolean file = path.startsWith("/file/");
      String ord = (file ? "file:^" : "module://") + path.substring(file ? 6 : 8);
      try
      {
        HeapMemoryFileCache.warmup(path, file ? "file" : "module", (BIFile)BOrd.make(ord).get(BLocalHost.INSTANCE, null));
      }
      catch (Exception e)
      {
        Logger.getLogger("station").log(Level.WARNING, "Warm-up failed for " + path, e);
      }
    }
  }
}
