/*
 * Exercises the /niagaraspeedtest endpoints as admin. download returns 1 MiB of "a", latency an
 * empty body, upload accepts 100000 bytes, and an unknown sub-path gets 403. Posted results are
 * logged on diagnostics.web.speedTest, and a truncated JSON body gets 400. An operator is refused
 * the download with 403.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import station.TestStation;

public class SpeedTestServletTest
{
  @Test
  public void superUsersRunTheSpeedTest()
    throws Exception
  {
    TestStation.Client admin = new TestStation.Client();
    admin.login("admin", "Admin.Pass1");
    // 1024 * 1024 is 1048576 characters.
    assertEquals("a".repeat(1024 * 1024), admin.get("/niagaraspeedtest/download").body());
    assertEquals("", admin.get("/niagaraspeedtest/latency").body());
    assertEquals(200, admin.post("/niagaraspeedtest/upload", "application/octet-stream", "x".repeat(100000)).statusCode());
    assertEquals(403, admin.post("/niagaraspeedtest/other", "application/json", "{}").statusCode());

    Logger log = Logger.getLogger("diagnostics.web.speedTest");
    List<String> records = new CopyOnWriteArrayList<>();
    // The handler keeps only message texts; it is attached just for the results posts and removed
    // in finally.
    Handler handler = new Handler()
    {
      public void publish(LogRecord record) { records.add(record.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    log.addHandler(handler);
    // FINE lets the result records pass the logger's level check.
    log.setLevel(Level.FINE);
    try
    {
      String results = "/niagaraspeedtest/results";
      assertEquals(200, admin.post(results, "application/json", "{\"latency\":5,\"download\":10,\"upload\":20}").statusCode());
      // Each of the three measures becomes one record with its key, the client address and the
      // value in ms, in latency, download, upload order.
      assertEquals("[web.speedTest.latency from 127.0.0.1: 5 ms, web.speedTest.download from 127.0.0.1: 10 ms, " +
        "web.speedTest.upload from 127.0.0.1: 20 ms]", records.toString());
      assertEquals(400, admin.post(results, "application/json", "{\"latency\":").statusCode());
    }
    finally
    {
      log.removeHandler(handler);
      log.setLevel(null);
    }

    TestStation.Client operator = new TestStation.Client();
    operator.login("operator", "Operator.Pass1");
    assertEquals(403, operator.get("/niagaraspeedtest/download").statusCode());
  }
}
