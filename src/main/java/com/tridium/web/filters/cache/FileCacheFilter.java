/*
 * Caches the bodies of successful GET responses for static file targets, keyed by request URI, so
 * repeat requests are served from the cache. When the client accepts gzip, the key gets ".gz"
 * added. The first request for a path fills the cache while its response goes to the client
 * through a wrapped output stream. Concurrent requests for that path wait on a shared per-path
 * monitor from monitorMap. Later requests swap "niagara.target" for a file that reads the cached
 * bytes, and the rest of the chain serves it. Each filter also registers a spy page showing its
 * state, with a token-guarded clear.
 */
package com.tridium.web.filters.cache;

import com.tridium.file.types.gzip.BIGzipFile;
import com.tridium.file.util.BInputStreamFileStore;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.OrdTarget;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BIDynamicFile;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.owasp.encoder.Encode;

/**
 * Servlet Filter for caching file responses.
 *
 */
public final class FileCacheFilter
  implements Filter
{

  @Override
  public void init(FilterConfig config) throws ServletException
  {
    // The filter name identifies this cache: it names the logger and the system properties read
    // below, and keys this filter's spy entry.
    cacheName = config.getFilterName();
    log = Logger.getLogger("web.filecache." + cacheName);
    
    // Gzip is turned off per cache by setting the system property
    // web.filecache.<name>.gzip.disable to true.
    disableGzip = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> 
      Boolean.getBoolean("web.filecache." + cacheName + ".gzip.disable"));

    String pattern = config.getInitParameter(CACHE_PATTERN_PARAM_NAME);
    // With no pattern parameter the pattern stays null, and every path is cached.
    cachePattern = (pattern != null ? Pattern.compile(pattern) : null);

    String cacheType = Objects.toString(config.getInitParameter(CACHE_TYPE_PARAM_NAME), "");

    // When caching is disabled, cache stays null and the type is never checked. Otherwise
    // "heapMemory" is the only accepted type, and anything else, including a missing parameter,
    // fails init.
    disableCache = isWebCacheDisabled(cacheName);
    if (!disableCache)
    {
      switch (cacheType)
      {
        case "heapMemory":
        {
          cache = new HeapMemoryFileCache();
          break;
        }
        default:
        {
          cache = null;
          throw new ServletException("Invalid cache type: " + cacheType);
        }
      }
    }
    
    // The webFileCache spy directory is shared by all instances: the first one creates it, and
    // each adds itself under its filter name.
    SpyDir spy = (SpyDir)Spy.ROOT.find(WEB_FILE_CACHE_SPY_NAME);
    if (spy == null)
    {
      spy = new SpyDir();
      Spy.ROOT.add(WEB_FILE_CACHE_SPY_NAME, spy);
    }
    spy.add(cacheName, new WebFileCacheSpy());
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest  request  = (HttpServletRequest)servletRequest;

    HttpServletResponse response = (HttpServletResponse)servletResponse;
    boolean             written  = false;
    // Only GET requests are cached; other methods go straight to the chain at the end.
    if (!disableCache && "GET".equals(request.getMethod()))
    {
      OrdTarget target = (OrdTarget)request.getAttribute("niagara.target");
      BObject obj = (target != null ? target.get() : null);
      // Only file targets qualify, and BIDynamicFile targets are skipped.
      if ((obj != null) && (obj instanceof BIFile) && !(obj instanceof BIDynamicFile))
      {
        BIFile originalFile = (BIFile)obj;

        String pathInfo     = Objects.toString(request.getPathInfo(), "");

        // find() matches anywhere in the path info, so a pattern "\.js$" caches only paths ending
        // in .js, while "js" matches it at any position.
        if ((cachePattern == null) || cachePattern.matcher(pathInfo).find())
        {
          boolean doGzip = isGzipEnabled(obj, request, response);
          // Gzipped and plain copies live under different keys; for example "/file/app.js" and
          // "/file/app.js.gz".
          String path = Objects.toString(request.getRequestURI(), "") + (doGzip ? ".gz" : "");
          try
          {
            
            // computeIfAbsent stores nothing when the function returns null, so a path already
            // cached yields null and skips the fill block. Otherwise every thread asking for the
            // same path gets the same monitor object.
            Object monitor = monitorMap.computeIfAbsent(
              path,
              p -> (cache.has(p) ? null : new Object())
            );
            // prevent threads from re-caching content.  Other threads will fall-through below and use the cached content.
            if (monitor != null)
            {
              synchronized (monitor)
              {
                // Rechecked under the lock, so a thread that waited while another filled the cache
                // finds the entry present and goes on to serve from it.
                if (!cache.has(path))
                {
                  if (log.isLoggable(Level.FINE))
                  {
                    log.fine("Cached file creation start: " + path);
                  }
                  
                  if (doGzip)
                  {
                    // Set before the chain runs, so the header is in place before any body bytes
                    // are written.
                    response.setHeader("Content-Encoding", "gzip");
                  }
                  
                  try
                  {
                    // The output stream handed downstream is built from the client's stream and a
                    // new cache entry from cache.create(path), with the gzip stream on top when
                    // doGzip is set. Its error handler records the failure for the spy page and
                    // deletes the entry for this path.
                    chain.doFilter(request, new HttpServletResponseWrapper(response)
                    {
                      @Override
                      public ServletOutputStream getOutputStream() throws IOException
                      {
                        ServletOutputStreamWrapper out = new ServletOutputStreamWrapper(
                          super.getOutputStream(), cache.create(path),
                            error -> 
                            {
                              lastFilterException = error;
                              lastFilterExceptionTime = BAbsTime.now();
                              lastFilterExceptionPath = path;
                              if (log.isLoggable(Level.FINE))
                              {
                                log.log(Level.FINE, "Cached file problem: " + path, error);
                              }
                              try
                              {
                                cache.delete(path);
                              }
                              catch (IOException e1)
                              {
                                log.log(Level.WARNING, "Cached file could not be removed: " + path, e1);
                              }
                            }
                          );
                        return doGzip ? new GzipServletOutputStream(out) : out;
                      }
                    });
                  
                    // A status other than 200 means the cached body is not a normal file response,
                    // so the entry is deleted; the client has already received it either way.
                    if (response.getStatus() != HttpServletResponse.SC_OK)
                    {
                      if (log.isLoggable(Level.FINE))
                      {
                        log.log(Level.FINE, "Cached file problem: " + path + ":" + response.getStatus());
                      }
                      cache.delete(path);
                    }
                  }
                  catch (IOException|ServletException|RuntimeException err)
                  {
                    if (log.isLoggable(Level.FINE))
                    {
                      log.log(Level.FINE, "Cached file problem: " + path, err);
                    }
                    // On failure the partial entry is removed and the same exception is rethrown.
                    cache.delete(path);
                    throw err;
                  }
  
                  // written marks that this thread already produced the response, so the chain at
                  // the end is not run a second time.
                  written = true;
                  // The monitor is dropped once the entry exists; later callers see cache.has as
                  // true and get null from computeIfAbsent.
                  monitorMap.remove(path);
  
                  if (log.isLoggable(Level.FINE))
                  {
                    log.fine("Cached file creation complete: " + path);
                  }
                }
              }
            }
  
            // Reached by threads that found the path already cached or waited on the monitor. If
            // the filling thread's entry was deleted, has is false and the request goes down the
            // chain uncached.
            if (cache.has(path) && (!written))
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Cached file already created: " + path);
              }
              // FILE_PATTERN splits the last path segment at its last dot. "/file/js/app.js" gives
              // name "app" and extension "js"; "/file/js/app.js.gz" gives "app.js" and "gz", so
              // the gzip copy gets the gz file type. A last segment with no dot leaves the target
              // unchanged.
              Matcher matcher = FILE_PATTERN.matcher(path);
              if (matcher.find())
              {
                String     extension = matcher.group(2);
                String     fileName  = matcher.group(1) + "." + extension;
                BIFile     file      = (BIFile)Sys.getRegistry().getFileTypeForExtension(extension).getInstance();
                Context    cx        = (Context)request.getAttribute("niagara.context");
                // The replacement file keeps the original's modification time and its permissions
                // for the request context, but opens its bytes from the cache through the
                // supplier. An IOException there is rethrown as a RuntimeException because a
                // supplier cannot throw checked exceptions.
                file.setStore
                  (
                    new BInputStreamFileStore
                    (
                      new FilePath(fileName),
                      originalFile.getLastModified(),
                      originalFile.getPermissions(cx),
                      () -> 
                      {
                        try
                        {
                          return cache.getInputStream(path);
                        }
                        catch (IOException err)
                        {
                          throw new RuntimeException(err);
                        }
                      }
                    )
                  );
                // Downstream handlers now see this unmounted file as the target and serve it in
                // place of the original.
                request.setAttribute("niagara.target", OrdTarget.unmounted(file.asObject()));
              }
            }
          }
          catch (RuntimeException|IOException|ServletException err)
          {
            // These are rethrown as they are and are not recorded for the spy page.
            throw err;
          }
          catch (Throwable err)
          {
            // Any other Throwable is recorded for the spy page. Other exceptions are wrapped in
            // ServletException, and errors are rethrown as they are.
            lastFilterException = err;
            lastFilterExceptionTime = BAbsTime.now();
            lastFilterExceptionPath = path;
            if (err instanceof Exception)
            {
              throw new ServletException(err);
            }
            else
            {
              throw err;
            }
          }
        }
      }
    }
    // Reached when caching is off, the request doesn't qualify, or this thread did not fill the
    // cache, including after the target was swapped.
    if (!written)
    {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy()
  {
    try
    {
      if (cache != null)
      {
        // A failure to clear is only logged, so the spy entry below is still removed.
        cache.clear();
      }
    }
    catch (IOException err)
    {
      log.log(Level.WARNING, "Error clearing cache", err);
    }
    SpyDir spy = (SpyDir)Spy.ROOT.find(WEB_FILE_CACHE_SPY_NAME);
    if (spy != null)
    {
      spy.remove(cacheName);
    }
  }

  public static boolean isWebCacheDisabled(String cacheName)
  {
    // The per-cache property web.filecache.<name>.disable, when set, wins over the global
    // web.filecache.disable. For example, a per-cache "false" with a global "true" leaves this
    // cache enabled. Any value other than "true", ignoring case, counts as false.
    String disabledSysProp = AccessController.doPrivileged((PrivilegedAction<String>)() -> 
      System.getProperty("web.filecache." + cacheName + ".disable"));
    boolean disabled = false;
    if (disabledSysProp == null)
    {
      disabled = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> 
        Boolean.getBoolean("web.filecache.disable"));
    }
    else
    {
      disabled = Boolean.valueOf(disabledSysProp);
    } 
    return disabled;
  }
  
  private boolean isGzipEnabled(BObject obj, HttpServletRequest request, HttpServletResponse response)
  {
    // Gzip is used only when it is not disabled, the file is not already gzip, no Content-Encoding
    // is set on the response yet, and the client's Accept-Encoding contains "gzip".
    return !disableGzip &&
           !(obj instanceof BIGzipFile) &&
           Objects.toString(response.getHeader("Content-Encoding"), "").isEmpty() &&
           Objects.toString(request.getHeader("Accept-Encoding"), "").contains("gzip");
  }
  
  /**
   * Also resets the last recorded exception, so the spy page stops showing it.
   */
  private void clear() throws IOException
  {
    log.info("Web File Cache cleared");
    if (cache != null)
    {
      getCache().clear();
    }
    lastFilterException = null;
    lastFilterExceptionTime = null;
    lastFilterExceptionPath = null;
  }
  
  private String getSpyPath()
  {
    // For a filter named main this gives "/webFileCache/main".
    return new StringBuilder()
      .append("/").append(WEB_FILE_CACHE_SPY_NAME)
      .append("/").append(getCacheName()).toString(); 
  }
  
  /**
   * Rendering this page is what clears the cache; it is reached only through the token-carrying
   * name that WebFileCacheSpy.find accepts.
   */
  final class ClearCacheSpy extends SpyDir
  {
    @Override
    public void write(SpyWriter out)
    {
      try
      {
        FileCacheFilter.this.clear();
        out.w("<b>Web File Cache Clear Complete</b>");
        out.w("<br/>");
        out.w("<br/>");
        out.w("<b>").a(getSpyPath(), "return to Web File Cache").w("</b>");
      }
      catch (IOException ioe)
      {
        out.w("<b>Web File Cache Clear Failed</b>");
        out.w("<br/>");
        out.w("<p>").w(ioe.getMessage()).w("</p>");
        out.w("<br/>");
        out.w("<b>").a(getSpyPath(), "return to Web File Cache").w("</b>");
        // The stack trace is logged only when FINE is enabled; otherwise a single WARNING line is
        // logged.
        if (log.isLoggable(Level.FINE))
        {
          log.log(Level.WARNING, "Web File Cache Clear failed", ioe);
        }
        else
        {
          log.log(Level.WARNING, "Web File Cache Clear failed");
        }
      }
    }
  }
  
  /**
   * Spy page for one filter: its settings, the cache's own spy output, a clear link and the last
   * recorded doFilter exception.
   */
  private final class WebFileCacheSpy
    extends SpyDir
  {
    WebFileCacheSpy()
    {
      add("clear", new ClearCacheSpy());
    }
    
    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps()
        .prop("Cache name", Encode.forHtml(cacheName))
        .prop("Cache disabled", disableCache)
        .prop("Gzip disbled", disableGzip)
        .prop("Cache pattern", (cachePattern != null ? Encode.forHtml(cachePattern.pattern()) : "--match everything--"))
        .endProps();
      if (cache != null)
      {
        cache.spy(out);
        // The clear link carries a CSRF token in its name, and find() resolves only that form to
        // the clear page.
        out.w("<b>").a(getSpyPath() + "/" + SpyWriter.addCsrfToken("clear"), "Clear").w("</b><br/><br/>");
      }
      if (lastFilterException != null)
      {
        StringBuilder stackTrace = new StringBuilder();
        String message = lastFilterException.getMessage();
        if (message != null)
        {
          // The message is HTML-encoded because it is written straight into the page.
          stackTrace.append(Encode.forHtml(message));
        }
        for (StackTraceElement line : lastFilterException.getStackTrace())
        {
          stackTrace.append("&nbsp;&nbsp;").append(line.toString()).append("<br />");
        }
        out.startProps("Last Exception from doFilter()");
        out.prop("Timestamp", lastFilterExceptionTime);
        out.prop("Path", Encode.forHtml(lastFilterExceptionPath));
        out.prop("Exception", stackTrace.toString());
        out.endProps();
      }
    }
    
    @Override
    public Spy find(String name)
    {
      // Only a name carrying a valid token resolves to the "clear" child.
      if (SpyWriter.verifyNameAndCsrfToken(name, "clear"))
      {
        return super.find("clear");
      }
      else
      {
        // A bare "clear" resolves to nothing, so the cache cannot be cleared without the token.
        return "clear".equals(name) ? null : super.find(name);
      }
    }
  }
  
  public String getCacheName()
  {
    return cacheName;
  }

  public FileCache getCache()
  {
    return cache;
  }
  
  public void setCache(FileCache cache)
  {
    this.cache = cache;
  }
  
  public Logger getLog()
  {
    return log;
  }
  
  public boolean isCacheDisabled()
  {
    return disableCache;
  }
  
  public boolean isGzipDisabled()
  {
    return disableGzip;
  }
  
  public Pattern getCachePattern()
  {
    return cachePattern;
  }

///////////////////////////////////////////////////////////////
// Private interface
///////////////////////////////////////////////////////////////

  private Map<String, Object> monitorMap             = new ConcurrentHashMap<>();
  /**
   * Null when caching is disabled; setCache can replace it.
   */
  private FileCache           cache;
  public  static final String CACHE_PATTERN_PARAM_NAME = "pattern";
  /**
   * Null means every path matches.
   */
  private Pattern             cachePattern;
  private String              cacheName              = "";
  public  static final String CACHE_TYPE_PARAM_NAME  = "cacheType";
  private boolean             disableCache;
  private boolean             disableGzip;
  private Logger              log;
  /**
   * Last failure recorded by doFilter or the stream error handler; shown and reset through the spy
   * pages.
   */
  private Throwable           lastFilterException;
  private BAbsTime            lastFilterExceptionTime;
  private String              lastFilterExceptionPath;


///////////////////////////////////////////////////////////////
// Private constants
///////////////////////////////////////////////////////////////

  private static final Pattern FILE_PATTERN = Pattern.compile(".*/(.+)\\.(.+)$");
  /**
   * Name of the shared spy directory under Spy.ROOT in which every instance registers.
   */
  private static final String  WEB_FILE_CACHE_SPY_NAME = "webFileCache";

}
