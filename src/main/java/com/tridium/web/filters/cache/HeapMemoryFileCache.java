/*
 * Keeps file contents as byte arrays in one static concurrent map keyed by path, so every instance
 * and the static warmup method share the same entries. Writers call create and get a stream whose
 * bytes become visible only when it is closed. Readers call getInputStream, which also stamps the
 * entry's last read time. warmup preloads a file, gzip-compressing it unless a system property
 * turns that off, and spy renders the map as an HTML table.
 */
package com.tridium.web.filters.cache;

import com.tridium.util.warmup.BWarmupConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.baja.file.BIFile;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

import org.owasp.encoder.Encode;

/**
 * An implementation of {@link FileCache} which stores the file's contents in heap memory.
 */
public final class HeapMemoryFileCache implements FileCache {
  @Override
  public boolean has(String path) {
    return cache.containsKey(path);
  }

  @Override
  public OutputStream create(String path) throws IOException {
    // compute replaces any existing entry for the path with a fresh Blob, so a rewrite never
    // appends to old contents.
    return cache.compute(path, (key, value) -> new Blob()).getOutputStream();
  }

  @Override
  public void delete(String path) throws IOException {
    cache.remove(path);
  }

  @Override
  public InputStream getInputStream(String path) throws IOException {
    // The entry must exist: ConcurrentHashMap.get returns null for an absent key, so an unknown
    // path throws NullPointerException here; callers check has first.
    return cache.get(path).getInputStream();
  }

  @Override
  public void clear() throws IOException {
    cache.clear();
  }

  @Override
  public String toString() {
    return CACHE_TYPE;
  }

  @Override
  public void spy(SpyWriter out) {
    out.startProps("Heap Memory File Cache");
    out.startTable(true).w("<tr>")
       .th("Path").th("Size (kb)").th("Creation Time").th("Last Read Time")
       .w("</tr>");

    DecimalFormat df = new DecimalFormat(".##");
    BFacets timeFacets = BFacets.make("showSeconds", BBoolean.TRUE, "showMilliseconds", BBoolean.TRUE);
    // Paths are HTML-encoded because they go into markup; size is bytes over 1024, so a 1536-byte
    // buffer shows as 1.5.
    cache.forEach((path, blob) -> out.tr(
                                        Encode.forHtml(path),
                                        df.format(((double) blob.buff.length / 1024)),
                                        blob.creationTime.toString(timeFacets),
                                        blob.lastReadTime.toString(timeFacets)
      )
    );
    out.endTable();
  }

  public static final class Blob {
    public OutputStream getOutputStream() {
      // Until the returned stream is closed, the blob reads as empty rather than showing earlier
      // contents.
      buff = EMPTY_BYTES;
      return new ByteArrayOutputStream() {
        @Override
        public void close() throws IOException {
          // Contents and creation time are published only on close; an unclosed stream leaves the
          // blob empty with a DEFAULT creation time.
          Blob.this.buff = this.toByteArray();
          Blob.this.creationTime = BAbsTime.now();
        }
      };
    }

    public InputStream getInputStream() {
      lastReadTime = BAbsTime.now();
      return new ByteArrayInputStream(buff);
    }


    private static final byte[] EMPTY_BYTES = {};
    private byte[]   buff = EMPTY_BYTES;
    private BAbsTime creationTime = BAbsTime.DEFAULT;
    private BAbsTime lastReadTime = BAbsTime.DEFAULT;
  }

  public Map<String, Blob> getInternalCache() {
    return Collections.unmodifiableMap(cache);
  }

  /**
   * Adds the specified file to the in-memory cache.
   */
  public static void warmup(String path, String cacheName, BIFile file) throws Exception {
    if (FileCacheFilter.isWebCacheDisabled(cacheName))
    {
      return;
    }
    // For cacheName "ui" the property read is web.filecache.ui.gzip.disable; Boolean.getBoolean is
    // true only for the text "true", ignoring case, and the read runs privileged.
    boolean disableGzip = AccessController.doPrivileged(
      (PrivilegedAction<Boolean>) () ->
          Boolean.getBoolean("web.filecache." + cacheName + ".gzip.disable"));
    // Check-then-put runs under the map's lock, so two warmups of the same key do not both copy
    // the file.
    synchronized (cache) {
      if (cache.get(path) == null) {
        Blob blob = new Blob();
        // Get a reference to the input stream and close it when we are done with the copy process
        try (InputStream in = file.getInputStream();
            // Get a reference to the output stream and close it when we are done with the copy process
            OutputStream out = disableGzip ? blob.getOutputStream() : new GZIPOutputStream(blob.getOutputStream()))
          {
            pipeWithCheckInterrupted(in, out);
          }
        // The put comes after the try block closes both streams, so the blob holds its final
        // bytes, including the gzip trailer, before it becomes visible.
        cache.put(disableGzip ? path : path + ".gz", blob);
      }
    }
  }

  private static void pipeWithCheckInterrupted(InputStream in, OutputStream out) throws IOException {
    final int len = 4096;
    byte[] buf = new byte[len];
    while (true) {
      // Checked before each 4096-byte read, so a cancelled warmup stops between chunks; the
      // exception closes the streams and skips the put.
      BWarmupConfig.checkInterrupted();
      int n = in.read(buf, 0, len);
      if (n < 0) {
        return;
      }
      out.write(buf, 0, n);
    }
  }

  private static final Map<String, Blob> cache = new ConcurrentHashMap<>();

  /**
   * A constant containing heap memory file cache type.
   */
  public static final String CACHE_TYPE = "heapMemory";
}
