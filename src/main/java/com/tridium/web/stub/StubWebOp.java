/*
 * Builds a WebOp over stub servlet request and response objects, using the registered BWebService
 * when one exists and a fresh BWebService otherwise. Its ord is held apart from the target and
 * stays null until setOrd is called.
 */
package com.tridium.web.stub;

import java.net.URI;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;

public class StubWebOp extends WebOp
{
  public StubWebOp(OrdTarget target)
  {
    this(target, new StubHttpServletRequest(), new StubHttpServletResponse());
  }

  public StubWebOp(OrdTarget target, StubHttpServletRequest req, StubHttpServletResponse res)
  {
    super(target, (BWebService) Sys.findService(BWebService.TYPE).orElse(new BWebService()), req, res);
  }

  /**
   * The downcast holds because both constructors pass only stub request and response objects to
   * the superclass.
   */
  @Override
  public StubHttpServletRequest getRequest() { return (StubHttpServletRequest) super.getRequest(); }

  @Override
  public StubHttpServletResponse getResponse() { return (StubHttpServletResponse) super.getResponse(); }

  @Override
  public BOrd getOrd() { return ord; }

  public void setOrd(BOrd ord)
  {
    this.ord = ord;
  }

  public void setRequestUri(URI uri)
  {
    getRequest().setRequestURI(uri);
  }

  private BOrd ord;
}
