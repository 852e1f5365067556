/*
 * Logs in as admin and fetches a station home file and a module resource, checking their content
 * types. For the home file it also checks length and content. Then it checks the error codes: 400
 * for paths with an encoded "|" or a ".." inside a segment, and 404 for a file that does not
 * exist.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import station.TestStation;

public class FileServletTest
{
  @Test
  public void homeAndModuleFilesAreServedAndBadPathsRefused()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    client.login("admin", "Admin.Pass1");
    String html = Files.readString(Paths.get("stubs/home/index.html"));
    HttpResponse<String> file = client.get("/file/index.html");
    assertEquals(200, file.statusCode());
    assertEquals("text/html", file.headers().firstValue("Content-Type").get());
    // The header is compared to the string's character count, which equals the byte count only
    // while the stub file is single-byte text.
    assertEquals(String.valueOf(html.length()), file.headers().firstValue("Content-Length").get());
    assertEquals(html, file.body());

    HttpResponse<String> module = client.get("/module/web/com/tridium/web/rc/login.css");
    assertEquals(200, module.statusCode());
    assertEquals("text/css", module.headers().firstValue("Content-Type").get());

    // %7C decodes to "|", the ord separator, so this is refused as a bad request rather than as a
    // missing file.
    assertEquals(400, client.get("/file/a%7Cindex.html").statusCode());
    assertEquals(400, client.get("/file/x../index.html").statusCode());
    assertEquals(404, client.get("/file/missing.html").statusCode());
  }
}
