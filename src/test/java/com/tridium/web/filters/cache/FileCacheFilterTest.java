/*
 * Checks the file cache filter end to end. Gzip and plain answers are stored and served again from
 * the cache, and the spy page lists the cache and clears it only through its token link. init
 * follows the disable system properties and refuses unknown cache types, and doFilter compresses
 * only in the cases where it should. CACHE is a separate HeapMemoryFileCache, yet it sees what the
 * station's filter stored: the tests rely on every instance sharing the same entries, so each test
 * deletes or restores what it touches.
 */
package com.tridium.web.filters.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridium.file.types.gzip.BGzipFile;
import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.baja.file.BDataFile;
import javax.baja.naming.OrdTarget;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.sys.BObject;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Test;

import station.TestStation;

public class FileCacheFilterTest
{
  @Test
  public void gzipAnswersAndPlainAnswersAreCachedAndServedFromTheCache()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // A gzip answer is stored under the request path plus ".gz". A plain answer is stored under
    // the path itself.
    String html = "/file/index.html.gz", svg = "/module/web/com/tridium/web/rc/logo.svg";
    try
    {
      HttpResponse<String> first = client.get("/file/index.html", "Accept-Encoding", "gzip");
      assertEquals("gzip", first.headers().firstValue("Content-Encoding").get());
      // This is the entry created by the first request, kept so that the second request can be
      // checked against it.
      HeapMemoryFileCache.Blob blob = CACHE.getInternalCache().get(html);
      // the client has the answer before the entry is closed: the next request waits for it
      HttpResponse<String> second = client.get("/file/index.html", "Accept-Encoding", "gzip");
      // The second answer keeps the file's content type and gzip encoding and is identical to the
      // first.
      assertEquals("text/html", second.headers().firstValue("Content-Type").get());
      assertEquals("gzip", second.headers().firstValue("Content-Encoding").get());
      assertEquals(first.body(), second.body());
      // The second request reuses the stored entry and stores no new one.
      assertSame(blob, CACHE.getInternalCache().get(html));
      // Decompressing the entry gives exactly the file on disk.
      try (GZIPInputStream in = new GZIPInputStream(blob.getInputStream()))
      {
        assertEquals(Files.readString(Paths.get("stubs/home/index.html")), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      // The cache's spy page lists the key.
      assertTrue(client.get("/ord/spy:/webFileCache/file").body().contains(html));

      // A date far in the future gives 304, and no compressed copy is stored for a request that
      // sent no body.
      assertEquals(304, client.get(svg, "Accept-Encoding", "gzip", "If-Modified-Since", "Sat, 01 Jan 2100 00:00:00 GMT").statusCode());
      assertFalse(CACHE.has(svg + ".gz"));
      client.get(svg);
      // A request without Accept-Encoding stores the plain body, and a later answer matches it
      // byte for byte.
      assertEquals(client.get(svg).body(), new String(CACHE.getInputStream(svg).readAllBytes(), StandardCharsets.UTF_8));
    }
    finally
    {
      CACHE.delete(html);
      CACHE.delete(svg);
    }
  }

  @Test
  public void theSpyPageShowsTheCacheAndOnlyItsTokenLinkClearsIt()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // Clearing empties the whole shared cache, so every entry is copied first and written back in
    // the finally block.
    Map<String, byte[]> saved = new HashMap<>();
    for (String path : CACHE.getInternalCache().keySet())
      saved.put(path, CACHE.getInputStream(path).readAllBytes());
    // Creating and closing an entry publishes it, here with no content.
    CACHE.create("/fileCacheFilterTest/a.txt").close();
    try
    {
      String page = client.get("/ord/spy:/webFileCache/file").body();
      assertTrue(page.contains("<td>Cache name</td><td>file</td>"));
      assertTrue(page.contains("<td>Cache disabled</td><td>false</td>"));
      assertTrue(page.contains("<td>/fileCacheFilterTest/a.txt</td>"));
      // Clear links without the token, or with the wrong token, are 404 and leave the entry in
      // place.
      assertEquals(404, client.get("/ord/spy:/webFileCache/file/clear").statusCode());
      assertEquals(404, client.get("/ord/spy:/webFileCache/file/clear~00").statusCode());
      assertTrue(CACHE.has("/fileCacheFilterTest/a.txt"));

      // Takes from the page the href that contains /clear~, which is the link with the page's own
      // token.
      String link = page.replaceAll("(?s).*href=\"([^\"]*/clear~[^\"]*)\".*", "$1");
      assertEquals(200, client.get(link).statusCode());
      assertTrue(CACHE.getInternalCache().isEmpty());
    }
    finally
    {
      CACHE.delete("/fileCacheFilterTest/a.txt");
      // Rewrites each saved entry so that later tests find the cache as it was before.
      for (Map.Entry<String, byte[]> entry : saved.entrySet())
        try (OutputStream out = CACHE.create(entry.getKey()))
        {
          out.write(entry.getValue());
        }
    }
  }

  @Test
  public void initFollowsTheDisablePropertiesAndRefusesUnknownCacheTypes()
    throws Exception
  {
    // The global switch turns caches off, and the per-name property turns the one named
    // fileCacheFilterTestOn back on.
    System.setProperty("web.filecache.disable", "true");
    System.setProperty("web.filecache.fileCacheFilterTestOn.disable", "false");
    try
    {
      // A name without its own property follows the global switch.
      assertTrue(FileCacheFilter.isWebCacheDisabled("fileCacheFilterTestOff"));
      assertFalse(FileCacheFilter.isWebCacheDisabled("fileCacheFilterTestOn"));
      FileCacheFilter off = new FileCacheFilter();
      // A disabled filter gets through init even with an unknown cache type, and has no cache.
      off.init(config("fileCacheFilterTestOff", "unknown"));
      assertNull(off.getCache());
      off.destroy();
      try
      {
        // An enabled filter with an unknown cache type fails init with a ServletException.
        new FileCacheFilter().init(config("fileCacheFilterTestOn", "unknown"));
        fail();
      }
      catch (ServletException expected)
      {
      }
    }
    finally
    {
      System.clearProperty("web.filecache.disable");
      System.clearProperty("web.filecache.fileCacheFilterTestOn.disable");
    }
  }

  @Test
  public void gzipOnlyWhenAcceptedNotDisabledNotEncodedAndNotAGzipFile()
    throws Exception
  {
    TestStation.uri();
    // Turns off gzip only for the filter named fileCacheFilterTestNoGzip.
    System.setProperty("web.filecache.fileCacheFilterTestNoGzip.gzip.disable", "true");
    FileCacheFilter filter = new FileCacheFilter(), noGzip = new FileCacheFilter();
    filter.init(config("fileCacheFilterTestGzip", "heapMemory"));
    noGzip.init(config("fileCacheFilterTestNoGzip", "heapMemory"));
    try
    {
      StubHttpServletResponse gzip = new StubHttpServletResponse();
      // Any Accept-Encoding that lists gzip gets a compressed answer, and the stored copy
      // decompresses to the body the chain wrote.
      assertEquals("gzip", stored(filter, new BDataFile(), "/fileCacheFilterTest/a", "br, gzip", gzip));
      assertEquals("gzip", gzip.getHeader("Content-Encoding"));
      assertEquals("body", new String(new GZIPInputStream(new ByteArrayInputStream(gzip.getBody())).readAllBytes(), StandardCharsets.UTF_8));
      // Without Accept-Encoding the body is stored uncompressed.
      assertEquals("plain", stored(filter, new BDataFile(), "/fileCacheFilterTest/b", null, new StubHttpServletResponse()));
      // The filter whose gzip is turned off stores plain even when the client accepts gzip.
      assertEquals("plain", stored(noGzip, new BDataFile(), "/fileCacheFilterTest/c", "gzip", new StubHttpServletResponse()));
      // A target that is already a gzip file is stored plain.
      assertEquals("plain", stored(filter, new BGzipFile(), "/fileCacheFilterTest/d", "gzip", new StubHttpServletResponse()));
      StubHttpServletResponse encoded = new StubHttpServletResponse();
      // A response that already has a Content-Encoding is stored plain.
      encoded.setHeader("Content-Encoding", "br");
      assertEquals("plain", stored(filter, new BDataFile(), "/fileCacheFilterTest/e", "gzip", encoded));
    }
    finally
    {
      System.clearProperty("web.filecache.fileCacheFilterTestNoGzip.gzip.disable");
      ((SpyDir)Spy.ROOT.find("webFileCache")).remove("fileCacheFilterTestGzip");
      ((SpyDir)Spy.ROOT.find("webFileCache")).remove("fileCacheFilterTestNoGzip");
      // "a.gz" is on the list because path a was the one stored compressed.
      for (String path : "a a.gz b c d e".split(" "))
        CACHE.delete("/fileCacheFilterTest/" + path);
    }
  }

  /**
   * Runs one request through the filter for an unmounted target, with a chain that writes "body".
   * It reports which key the cache ended up holding. The ".gz" key is checked first, and "none"
   * means nothing was stored.
   */
  private static String stored(FileCacheFilter filter, BObject file, String uri, String accept, StubHttpServletResponse resp)
    throws Exception
  {
    StubHttpServletRequest req = new StubHttpServletRequest();
    req.setRequestURI(new URI(uri));
    if (accept != null) req.setHeader("Accept-Encoding", accept);
    req.setAttribute("niagara.target", OrdTarget.unmounted(file));
    filter.doFilter(req, resp, (rq, rs) ->
    {
      try (OutputStream out = rs.getOutputStream())
      {
        out.write("body".getBytes(StandardCharsets.UTF_8));
      }
    });
    return CACHE.has(uri + ".gz") ? "gzip" : CACHE.has(uri) ? "plain" : "none";
  }

  /**
   * A config that only gives a filter name and the cacheType init parameter. It has no servlet
   * context and lists no parameter names.
   */
  private static FilterConfig config(String name, String cacheType)
  {
    return new FilterConfig()
    {
      public String getFilterName() { return name; }
      public ServletContext getServletContext() { return null; }
      public String getInitParameter(String param) { return param.equals("cacheType") ? cacheType : null; }
      public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
    };
  }

  private static final HeapMemoryFileCache CACHE = new HeapMemoryFileCache();
}
