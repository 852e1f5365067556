package com.tridium.web.servlets;

import com.tridium.file.types.gzip.BIGzipFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the file the request's "niagara.target" names (an OrdTarget, or a WebOp on the file).
 * A gzip file goes out with Content-Encoding gzip and the content type of the name it compresses.
 */
public class FileServlet
  extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    BObject obj = target == null ? null : target.get();
    if (!(obj instanceof BIFile) || ((BIFile)obj).isDirectory())
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    BIFile file = (BIFile)obj;

    long lastModified = file.getLastModified().getMillis();
    if (lastModified > 0)
    {
      // Header dates carry whole seconds.
      if (req.getDateHeader("If-Modified-Since") >= lastModified / 1000 * 1000)
      {
        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      resp.setDateHeader("Last-Modified", lastModified);
    }

    // A Content-Encoding set before this servlet means a filter encodes the body, so the file's
    // size is not the length sent.
    boolean encodedByFilter = resp.containsHeader("Content-Encoding");
    String name = file.getFileName();
    if (file instanceof BIGzipFile && name.endsWith(".gz"))
    {
      String inner = FileUtil.getExtension(name.substring(0, name.length() - 3));
      resp.setContentType(((BIFile)Sys.getRegistry().getFileTypeForExtension(inner).getInstance()).getMimeType());
      resp.setHeader("Content-Encoding", "gzip");
    }
    else
    {
      resp.setContentType(file.getMimeType());
    }
    if (!encodedByFilter && file.getSize() >= 0)
      resp.setContentLengthLong(file.getSize());

    try (InputStream in = file.getInputStream(); OutputStream out = resp.getOutputStream())
    {
      BajaFileUtil.pipe(in, out);
    }
  }
}
