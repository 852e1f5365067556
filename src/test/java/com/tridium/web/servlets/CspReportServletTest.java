/*
 * Posts CSP violation reports to /cspReport as an operator and checks two things: what the CSP
 * header provider keeps in violationText, and what reaches the web.reporting.csp logger. The first
 * report is stored and logged SEVERE, a SEVERE notice about additional violations follows, and the
 * second report is logged at FINE. The empty body and the two 8097-character bodies, one with a
 * length and one chunked, neither replace the stored text nor add log records.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.http.BCspHeaderProvider;

import org.junit.Test;

import station.TestStation;

public class CspReportServletTest
{
  @Test
  public void reportsAreStoredAndLoggedSevereOnceThenFine()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("operator", "Operator.Pass1");
    BCspHeaderProvider csp = ((BWebService)Sys.getService(BWebService.TYPE)).getHttpHeaderProviders().getContentSecurityPolicy();
    Logger log = Logger.getLogger("web.reporting.csp");
    List<String> records = new CopyOnWriteArrayList<>();
    // The filter sees each record that passes the level check and appends it as "LEVEL message".
    // Because add returns true, the record is still let through.
    log.setFilter(r -> records.add(r.getLevel() + " " + r.getMessage()));
    // Without FINE the third record, logged at FINE, would be dropped before reaching the filter.
    log.setLevel(Level.FINE);
    try
    {
      assertEquals(200, client.post("/cspReport", "application/csp-report", "{\"first\":1}").statusCode());
      assertEquals("{\"first\":1}", csp.get(BCspHeaderProvider.violationText).toString());
      client.post("/cspReport", "application/csp-report", "{\"second\":2}");
      client.post("/cspReport", "application/csp-report", "");
      client.post("/cspReport", "application/csp-report", "x".repeat(8097));
      // sent in chunks, with no length given
      client.send(HttpRequest.newBuilder(TestStation.uri().resolve("/cspReport")).header("Content-Type", "application/csp-report")
        .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream("y".repeat(8097).getBytes()))));
      assertEquals("{\"second\":2}", csp.get(BCspHeaderProvider.violationText).toString());

      assertEquals(3, records.size());
      assertEquals("SEVERE {\"first\":1}", records.get(0));
      assertTrue(records.get(1).startsWith("SEVERE Additional CSP violations"));
      assertEquals("FINE {\"second\":2}", records.get(2));
    }
    finally
    {
      // The logger and the stored violation text are reset even on failure, so other tests on the
      // shared station start clean.
      log.setFilter(null);
      log.setLevel(null);
      csp.setViolationText("");
    }
  }
}
