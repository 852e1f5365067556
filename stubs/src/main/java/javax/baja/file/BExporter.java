/* Stand-in for the host station framework that loads this module. */
package javax.baja.file;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * A view agent that writes its target as a file of some format.
 */
public abstract class BExporter
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BExporter.class);

  public abstract String getFileMimeType();

  public abstract String getFileExtension();

  public abstract void export(WebOp op)
    throws Exception;
}
