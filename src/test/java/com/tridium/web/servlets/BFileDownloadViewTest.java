/*
 * Resolves a file ord from the station home and runs the download view on a stub web op. It checks
 * for a 200 status and a Content-Disposition attachment that gives the name both plainly and in
 * UTF-8 encoded form. It also checks that the body equals the file's bytes on disk.
 */
package com.tridium.web.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tridium.web.stub.StubWebOp;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;

import org.junit.Test;

import station.TestStation;

public class BFileDownloadViewTest
{
  @Test
  public void aFileIsServedAsAnAttachment()
    throws Exception
  {
    // The returned URI is unused; the call is made for its effect on the test station before any
    // ord is resolved.
    TestStation.uri();
    StubWebOp op = new StubWebOp(BOrd.make("file:^index.html").resolve(BLocalHost.INSTANCE));
    BFileDownloadView.INSTANCE.doGet(op);
    assertEquals(200, op.getResponse().getStatus());
    assertEquals("attachment; filename=\"index.html\"; filename*=UTF-8''index.html",
      op.getResponse().getHeader("Content-Disposition"));
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/home/index.html")), op.getResponse().getBody());
  }
}
