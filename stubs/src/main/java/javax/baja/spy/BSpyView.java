/* Stand-in for the host station framework that loads this module. */
package javax.baja.spy;

import java.io.PrintWriter;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;

import org.owasp.encoder.Encode;

/**
 * The view of a spy page: the page written as HTML.
 */
@NiagaraType(agent = @AgentOn(types = "baja:Spy"))
public final class BSpyView
  extends BServletView
{
  @Override
  public void doGet(WebOp op)
    throws Exception
  {
    BSpy spy = (BSpy)op.get();
    op.getResponse().setContentType("text/html; charset=utf-8");
    PrintWriter out = op.getResponse().getWriter();
    out.print("<!DOCTYPE html><html><head><title>spy:" + Encode.forHtml(spy.getPath()) + "</title></head><body>");
    out.print("<h1>spy:" + Encode.forHtml(spy.getPath()) + "</h1>");
    spy.getSpy().write(new SpyWriter(out, spy.getPath()));
    out.print("</body></html>");
  }
}
