/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.sys.BBlob;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.web.WebOp;

import org.owasp.encoder.Encode;

/**
 * Exports a spy page as an HTML file titled by its title property.
 */
public final class BSpyExporter
  extends BExporter
{
  public static final Property title = new Property("title", BString.make("spy"));
  public static final Property signature = new Property("signature", BBlob.make(new byte[0]));

  public BSpyExporter()
  {
    property(title);
    property(signature);
  }

  @Override
  public String getFileMimeType()
  {
    return "text/html";
  }

  @Override
  public String getFileExtension()
  {
    return "html";
  }

  @Override
  public void export(WebOp op)
    throws Exception
  {
    BSpy spy = (BSpy)op.get();
    PrintWriter out = op.getResponse().getWriter();
    out.print("<!DOCTYPE html><html><head><title>" + Encode.forHtml(getString(title.getName())) + "</title></head><body>");
    spy.getSpy().write(new SpyWriter(out, spy.getPath()));
    out.print("</body></html>");
  }
}
