/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.js;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A type with a browser side implementation.
 */
public interface BIJavaScript
{
  Type TYPE = Sys.loadType(BIJavaScript.class);

  JsInfo getJsInfo(Context cx);
}
