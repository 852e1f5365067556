/*
 * Serves a file object as a download by handing the request to a wrapped FileServlet, through one
 * shared instance. The constructor initialises that servlet with a config whose context is read
 * from a field at call time. Each GET stores the op on the request, sets a Content-Disposition
 * header from the file's name, records the request's servlet context in that field, then delegates
 * to the servlet's service method.
 */
package com.tridium.web.servlets;

import com.tridium.web.HttpHeaderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BServletView;
import javax.baja.web.WebOp;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public final class BFileDownloadView extends BServletView 
{
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public static final BFileDownloadView INSTANCE = new BFileDownloadView();
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BFileDownloadView.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BFileDownloadView()
  {
    String name = "fileDownloadView";
    try {
      // init runs here in the constructor, before any request, so getServletContext returns null
      // until the first doGet has stored a context.
      servlet.init(new ServletConfig() {
        public String getServletName() { return name; }
        public ServletContext getServletContext() { return servletContext; }
        // No init parameters are offered: every lookup yields null and the names come from a
        // shared empty enumeration.
        public String getInitParameter(String name) { return null; }
        public Enumeration<String> getInitParameterNames() { return blankEnum; }
      });
    } catch (ServletException e) { e.printStackTrace();}
  } 
  
////////////////////////////////////////////////////////////////
// BServletView
////////////////////////////////////////////////////////////////
     
  public void doGet(WebOp op) throws Exception
  { 
    op.getRequest().setAttribute("niagara.target", op); 
    // get file
    BIFile file = (BIFile)op.get();
    // Set before service is called, since headers must be in place before the response is
    // committed.
    op.getResponse().setHeader("Content-Disposition",
        HttpHeaderUtil.getContentDispositionFileName(file.getFileName(), false));
    // Overwritten on every request; the config above reads this field whenever the servlet asks
    // for its context.
    servletContext = op.getRequest().getServletContext();
    // process
    servlet.service(op.getRequest(), op.getResponse());
  }
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private final FileServlet servlet = new FileServlet();
  private ServletContext servletContext;
  
  private static final Enumeration<String> blankEnum = Collections.enumeration(new ArrayList<String>());

}
