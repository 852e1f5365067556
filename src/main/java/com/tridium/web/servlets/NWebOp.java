package com.tridium.web.servlets;

import com.tridium.web.WebEnv;

import javax.baja.naming.OrdTarget;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web module's request operation.
 */
public class NWebOp
  extends WebOp
{
  public NWebOp(OrdTarget target, BWebService service, HttpServletRequest req, HttpServletResponse resp)
  {
    super(target, service, req, resp);
  }

  /**
   * Choose the web environment the views of this request come from.
   */
  public void initWebEnv()
  {
    setWebEnv(new WebEnv());
  }
}
