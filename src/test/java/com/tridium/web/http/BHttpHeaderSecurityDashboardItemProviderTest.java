/*
 * Checks that the HTTP header dashboard item provider turns the web service's header provider
 * settings into dashboard items. It does this two ways: through the rendered spy security
 * dashboard page, and by calling the provider directly on new BWebService instances. Each item is
 * reduced to a "status summary" string so that whole lists can be compared in one assertion.
 */
package com.tridium.web.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BString;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.http.BCspHeaderProvider;
import javax.baja.web.http.BHttpHeaderProvider;
import javax.baja.web.http.BHttpHeaderProviders;
import javax.baja.web.http.BXContentTypeOptionsHeaderProvider;
import javax.baja.web.http.BXFrameOptionsHeaderProvider;
import javax.baja.web.http.BXXssProtectionHeaderProvider;

import org.junit.Test;

import station.TestStation;

public class BHttpHeaderSecurityDashboardItemProviderTest
{
  @Test
  public void theDashboardPageListsTheHeaderItems()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    // The pattern captures the first two cells of each table row: a word-only status, then the
    // summary, matched lazily up to the next closing cell tag.
    Matcher row = Pattern.compile("<tr><td>(\\w+)</td><td>(.*?)</td>").matcher(client.get("/ord/spy:/securityDashboard").body());
    List<String> rows = new ArrayList<>();
    while (row.find())
      rows.add(row.group(1) + " " + row.group(2));
    // The second row is the Content-Security-Policy item. Its full policy text is long, so only
    // its start is checked, with quotes HTML-escaped as &#39;. Removing that row leaves five rows
    // for the exact comparison.
    assertTrue(rows.remove(1).startsWith("info Content-Security-Policy header: default-src &#39;self&#39;;"));
    assertEquals(Arrays.asList("ok All security HTTP headers are enabled.", "ok X-Content-Type-Options header: nosniff",
      "ok X-Frame-Options: sameOrigin", "ok X-XSS-Protection header: 1; mode=block", "info HTTP header Referrer-Policy: same-origin"), rows);
  }

  @Test
  public void eachHeaderGetsItsVerdict()
  {
    BWebService service = new BWebService();
    BHttpHeaderProviders headers = service.getHttpHeaderProviders();
    headers.getContentSecurityPolicy().set(BHttpHeaderProvider.enabled, BBoolean.FALSE, null);
    headers.getXXssProtection().set(BHttpHeaderProvider.enabled, BBoolean.FALSE, null);
    headers.getXContentTypeOptions().set(BXContentTypeOptionsHeaderProvider.value, BString.make("other"), null);
    headers.getXFrameOptions().set(BXFrameOptionsHeaderProvider.xFrameOptions, BXFrameOptionsEnum.any, null);
    // Disabled Content-Security-Policy and X-XSS-Protection are reported together in one warning
    // naming both. The changed content type value and the "any" frame option each get their own
    // warning, giving three items.
    assertEquals(Arrays.asList(
      "warning Some security HTTP headers are disabled: Content-Security-Policy, X-XSS-Protection",
      "warning X-Content-Type-Options header: other",
      "warning X-Frame-Options: any"), items(service));

    service = new BWebService();
    headers = service.getHttpHeaderProviders();
    headers.getContentSecurityPolicy().set(BCspHeaderProvider.scriptSrc, BString.make("*"), null);
    headers.getContentSecurityPolicy().set(BCspHeaderProvider.imgSrc, BString.make("*"), null);
    headers.getXXssProtection().set(BXXssProtectionHeaderProvider.value, BString.make("0"), null);
    // Setting both script-src and img-src to "*" gives two identical warnings at indexes 2 and 3.
    // An X-XSS-Protection value of "0" warns at index 6, for seven items in all.
    List<String> items = items(service);
    assertEquals(7, items.size());
    assertEquals("warning A Content-Security-Policy directive allows any source: *", items.get(2));
    assertEquals(items.get(2), items.get(3));
    assertEquals("warning X-XSS-Protection header: 0", items.get(6));

    // Disabling the whole provider container replaces all per-header items with this single
    // warning.
    headers.set(BHttpHeaderProvider.enabled, BBoolean.FALSE, null);
    assertEquals(Arrays.asList("warning The HTTP header providers are disabled, so no security headers are sent."), items(service));
  }

  private static List<String> items(BWebService service)
  {
    BHttpHeaderSecurityDashboardItemProvider provider = new BHttpHeaderSecurityDashboardItemProvider();
    // Each call builds a new provider bound to the given service and asks for its items with a
    // null context.
    provider.setSecurityDashboardItemsSource(service);
    List<String> items = new ArrayList<>();
    for (SecurityDashboardItem item : provider.getSecurityDashboardItems(null))
      items.add(item.getStatus() + " " + item.getSummary());
    return items;
  }
}
