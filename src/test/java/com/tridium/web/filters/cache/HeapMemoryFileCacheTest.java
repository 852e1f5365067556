/*
 * Checks the heap memory cache. Over HTTP it checks that a file warmed at startup is cached
 * compressed and served from that entry. Directly it checks that an entry exists as soon as create
 * is called, but only holds its content once the stream is closed.
 */
package com.tridium.web.filters.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import station.TestStation;

public class HeapMemoryFileCacheTest
{
  @Test
  public void warmedFileIsCachedAfterStartAndServedFromTheCache()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // A new instance sees the station's cached entries.
    Map<String, HeapMemoryFileCache.Blob> entries = new HeapMemoryFileCache().getInternalCache();
    // Waits for warm-up to store the compressed file, polling at most 100 times, 50 ms apart,
    // which is about 5 seconds.
    for (int i = 0; i < 100 && !entries.containsKey("/file/app.js.gz"); i++)
      Thread.sleep(50);
    HeapMemoryFileCache.Blob blob = entries.get("/file/app.js.gz");
    try (GZIPInputStream in = new GZIPInputStream(blob.getInputStream()))
    {
      assertEquals(Files.readString(Paths.get("stubs/home/app.js")), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    HttpResponse<String> js = client.get("/file/app.js", "Accept-Encoding", "gzip");
    assertEquals(200, js.statusCode());
    assertEquals("gzip", js.headers().firstValue("Content-Encoding").get());
    // Serving the file reuses the warmed entry and does not replace it.
    assertSame(blob, entries.get("/file/app.js.gz"));
  }

  @Test
  public void anEntryIsPublishedOnCloseAndReplacedByCreate()
    throws Exception
  {
    HeapMemoryFileCache cache = new HeapMemoryFileCache();
    String path = "/heapMemoryFileCacheTest/a.txt";
    try
    {
      OutputStream out = cache.create(path);
      // The path exists as soon as the entry is created, but it reads as empty until the stream is
      // closed.
      assertTrue(cache.has(path));
      out.write("one".getBytes(StandardCharsets.UTF_8));
      assertEquals(0, cache.getInputStream(path).readAllBytes().length);
      out.close();
      assertEquals("one", new String(cache.getInputStream(path).readAllBytes(), StandardCharsets.UTF_8));

      // Creating the path again replaces the stored content with a new, empty entry at once.
      out = cache.create(path);
      assertEquals(0, cache.getInputStream(path).readAllBytes().length);
      cache.delete(path);
      assertFalse(cache.has(path));
    }
    finally
    {
      cache.delete(path);
    }
  }
}
