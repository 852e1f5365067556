/*
 * Checks that each response carries the security headers of the enabled HTTP header providers on
 * the web service. It then turns off one provider, and after that the whole provider container, to
 * show which headers disappear.
 */
package com.tridium.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpHeaders;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.http.BHttpHeaderProvider;
import javax.baja.web.http.BHttpHeaderProviders;

import org.junit.Test;

import station.TestStation;

public class TridiumSecurityFilterTest
{
  @Test
  public void responsesCarryTheHeadersOfEnabledProvidersOnly()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // robots.txt is fetched without logging in, so these headers are checked on an answer given to
    // anonymous clients.
    HttpHeaders headers = client.get("/robots.txt").headers();
    // The content security policy ends by naming /cspReport as its report endpoint.
    assertTrue(headers.firstValue("Content-Security-Policy").get().endsWith("; report-uri /cspReport"));
    assertEquals("nosniff", headers.firstValue("X-Content-Type-Options").get());
    assertEquals("SAMEORIGIN", headers.firstValue("X-Frame-Options").get());
    assertEquals("1; mode=block", headers.firstValue("X-XSS-Protection").get());
    assertEquals("same-origin", headers.firstValue("Referrer-Policy").get());

    BHttpHeaderProviders providers = ((BWebService)Sys.getService(BWebService.TYPE)).getHttpHeaderProviders();
    try
    {
      // Turning off only the X-Frame-Options provider drops that header alone; the XSS header
      // stays.
      providers.getXFrameOptions().set(BHttpHeaderProvider.enabled, BBoolean.FALSE, null);
      headers = client.get("/robots.txt").headers();
      assertFalse(headers.firstValue("X-Frame-Options").isPresent());
      assertTrue(headers.firstValue("X-XSS-Protection").isPresent());

      // Turning off the container drops the headers of all its providers, even those still enabled
      // on their own.
      providers.set(BHttpHeaderProvider.enabled, BBoolean.FALSE, null);
      headers = client.get("/robots.txt").headers();
      assertFalse(headers.firstValue("Content-Security-Policy").isPresent());
      assertFalse(headers.firstValue("Referrer-Policy").isPresent());
    }
    finally
    {
      // Both flags are restored so that later tests see every header again. The restore runs even
      // after a failed assertion.
      providers.getXFrameOptions().set(BHttpHeaderProvider.enabled, BBoolean.TRUE, null);
      providers.set(BHttpHeaderProvider.enabled, BBoolean.TRUE, null);
    }
  }
}
