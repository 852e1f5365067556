package com.tridium.web.servlets;

import java.io.IOException;

import javax.baja.agent.AgentInfo;

import org.owasp.encoder.Encode;

/**
 * Serves views drawn by the presentation renderer: the page that hosts the view, naming it and its
 * target for the renderer's scripts.
 */
public final class WbServlet
{
  private WbServlet()
  {
  }

  public static void serviceView(AgentInfo view, NWebOp op)
    throws IOException
  {
    op.getResponse().setContentType("text/html; charset=utf-8");
    op.getResponse().getWriter().print(
      "<!DOCTYPE html><html><head><title>" + Encode.forHtml(view.getDisplayName(op)) + "</title></head><body>" +
      "<div class=\"view\" data-view=\"" + Encode.forHtmlAttribute(view.getAgentId()) +
      "\" data-ord=\"" + Encode.forHtmlAttribute(op.getOrd().toString()) + "\"></div></body></html>");
  }
}
