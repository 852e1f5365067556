/*
 * Serves a request for an already-resolved ord by choosing how to render the view that earlier
 * processing selected. Every HTTP method goes through doService, which reads request attributes
 * set upstream: the target, the op, the list of views and the selected view. It answers 404 or 403
 * when any of these is missing, or when the license flags read in init forbid the request. There
 * are three outcomes. Presentation-style views go to WbServlet. Servlet views service themselves.
 * Exporters on GET first have simple properties set from the view query parameters, then export.
 * The license flags are per-instance state, set by init and cleared by destroy.
 */
package com.tridium.web.servlets;

import com.tridium.web.HttpHeaderUtil;
import com.tridium.web.WebEnv;
import com.tridium.web.WebUtil;
import com.tridium.web.warmup.BWebWarmupConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.license.Feature;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.spy.BSpy;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BServletView;
import javax.baja.web.BWebService;
import javax.baja.web.IWebEnv;
import javax.baja.web.js.BIJavaScript;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OrdServlet is used to service requests for native ords.
 * This servlet expects the following:
 * <ol>
 *   <li>"niagara.op" request attribute must be set to an NWebOp
 *   <li>"niagara.target" request attribute must be set to an OrdTarget containing the view
 *   <li>"niagara.allViewInfos" attribute must be set to an AgentList containing the views for the target
 *   <li>"niagara.viewInfo" attribute will be an AgentInfo for the selected view or null if the current sessionUser
 *       does not have permission to access the selected view.
 * </ol>
 *
 * @see WbServlet
 */
public final class OrdServlet extends HttpServlet
{
///////////////////////////////////////////////////////////
// HttpServlet
///////////////////////////////////////////////////////////
  
  @Override
  public void init(ServletConfig sc)
    throws ServletException
  {
    super.init(sc);
    try
    {
      // Any failure here is swallowed, such as a missing service or feature. Both flags then stay
      // false, so every non-spy request gets 403.
      BWebService service = (BWebService) Sys.getService(BWebService.TYPE);
      Feature f = service.getLicenseFeature();
      // "ui" gates the whole web UI. "ui.wb" only gates requests whose web profile is the wb
      // profile type.
      licenseUi = f.getb("ui", false);
      licenseWb = f.getb("ui.wb", false);
    } catch(Throwable ignore) {}
  }

  @Override
  public void destroy()
  {
    // After destroy, a non-spy request to this instance gets 403 until init runs again.
    licenseUi = false;
    licenseWb = false;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // All six methods share doService. The method only matters at the exporter branch, which runs
    // for GET alone.
    doService(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  @Override
  protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    doService(req, resp);
  }

  private void doService(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Called before any check, so it also runs for requests that end up rejected.
    BWebWarmupConfig.webActivity();

    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    if (target == null)
    {
      log("No Target available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    
    NWebOp op = (NWebOp)req.getAttribute("niagara.op");
    if (op == null)
    {
      log("No WebOp available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    IWebEnv env = op.getWebEnv();
    
    // check for licensing
    if ((target.get() instanceof BSpy) == false)
    {
      if (!licenseUi)
      {
        // The static logger is created only on its first use, and that is the only time a severity
        // message is written. This is shared by both license checks, so whichever fires first is
        // the only one logged; later rejections return 403 silently.
        if (log == null)
        {
          log = Logger.getLogger("web");
          log.severe("web ui not licensed");
        }
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // Skipped entirely when WebEnv.wbProfile is null. Otherwise it rejects only when the op's
      // profile is that type or a subtype.
      if (!licenseWb && (WebEnv.wbProfile != null))
      {
        BIWebProfile profile = env.getWebProfile(op);
        if (profile != null && profile.getType().is(WebEnv.wbProfile))
        {
          if (log == null)
          {
            log = Logger.getLogger("web");
            log.severe("web ui.wb not licensed");
          }
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }
    }

    // AllViewInfos.
    AgentList allViewInfos = (AgentList)req.getAttribute("niagara.allViewInfos");
    // An empty list is handled the same as a missing one.
    if (allViewInfos == null || allViewInfos.size() == 0)
    {
      log("No views available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // ViewInfo.
    AgentInfo viewInfo = (AgentInfo)req.getAttribute("niagara.viewInfo");
    if (viewInfo == null)
    {
      // User does not have permission to access view.
      BPermissions actual = op.getPermissionsForTarget();
      // The required permission is used only for the log text. The response is 403 whether or not
      // the attribute is present.
      BPermissions required = (BPermissions) req.getAttribute("niagara.viewInfoRequiredPerm");
      if (required == null) required = BPermissions.all;
      log("User has no permissions to access view: '" + actual + "' < '" + required + "'");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    
    // Dispatch.
    try
    {
      TypeInfo viewTypeInfo = viewInfo.getAgentType();
      // There are three routes to WbServlet: a px view type, a wb view type when one is defined,
      // or a type that is both BIFormFactorMax and BIJavaScript.
      if (viewTypeInfo.is(WebEnv.pxView) ||
          (WebEnv.wbView != null && viewInfo.getAgentType().is(WebEnv.wbView)) ||
          (viewTypeInfo.is(BIFormFactorMax.TYPE) &&
            viewTypeInfo.is(BIJavaScript.TYPE))) // use the presentation subsystem
      {
        WbServlet.serviceView(viewInfo, op);
      }
      else
      {
        // An exporter reached by a method other than GET falls through to the final 404, as does
        // any other view type.
        BObject view = viewInfo.getInstance();
        if (view instanceof BServletView)
        {
          ((BServletView)view).service(op);
        }
        else if (view instanceof BExporter && "GET".equals(req.getMethod()))
        {
          BExporter exporter = (BExporter)view;
          // Set before export so the header precedes any body the exporter writes.
          resp.setContentType(exporter.getFileMimeType());

          Map<String, String> parameters = getViewParameters(target);
          if (!parameters.isEmpty())
          {
            // Applied before export so the output reflects the parameters. The fileName key is
            // only applied if the exporter has a property of that name.
            applyParametersToProperties(parameters, exporter, op);

            if (parameters.containsKey(FILE_NAME_PARAMETER_KEY))
            {
              // For example, fileName=report with file extension csv gives report.csv.
              String fileName = makeDownloadFileName(parameters.get(FILE_NAME_PARAMETER_KEY), exporter.getFileExtension());
              setDownloadFileNameOnResponse(fileName, resp);
            }
          }

          exporter.export(op);
        }
        else
        {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      }
    }
    catch(Throwable e)
    {
      // Any error, including a decode failure while applying parameters, is logged and reported to
      // the user with status 404.
      log(e.getMessage(), e);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_NOT_FOUND, e, op);
    }
  }

  private static Map<String, String> getViewParameters(OrdTarget target)
  {
    ViewQuery viewQuery = target.getViewQuery();
    // With no view query the empty map makes doService skip parameter handling.
    return viewQuery == null ? Collections.emptyMap() : viewQuery.getParameters();
  }

  private static void setDownloadFileNameOnResponse(String fileName, HttpServletResponse response)
  {
    response.setHeader("Content-Disposition", HttpHeaderUtil.getContentDispositionFileName(fileName, true));
  }

  private static String makeDownloadFileName(String fileName, String fileExtension)
  {
    // Example: ("report", "csv") returns "report.csv".
    return fileName + '.' + fileExtension;
  }

  private static void applyParametersToProperties(Map<String, String> parameters, BComponent component, Context cx)
    throws IOException
  {
    // Boolean.valueOf returns false for a missing value, so unescaping happens only when "ve" is
    // literally true, ignoring case.
    boolean isValueEscaped = Boolean.valueOf(parameters.get("ve"));
    for (String name : parameters.keySet())
    {
      // Parameter names that match no property are ignored.
      Property property = component.getProperty(name);
      if (property != null)
      {
        BValue value = component.get(property);
        if (isValueDecodableFromParameter(value))
        {
          String paramValue = parameters.get(name);
          // The "ve" parameter itself is never unescaped, even if the component has a property by
          // that name.
          if (!name.equals("ve") && isValueEscaped)
          {
            paramValue = SlotPath.unescape(paramValue);
          }
          // Decodes with the current value's own simple type. A malformed string throws out of
          // this method.
          BValue newValue = (BValue)value.asSimple().decodeFromString(paramValue);
          // The op is passed as the Context for the set.
          component.set(property, newValue, cx);
        }
      }
    }
  }

  /**
   * Complex values are skipped, as are BIUnlinkable and BBlob values, so only simple values
   * outside those two types can be set from the query.
   */
  private static boolean isValueDecodableFromParameter(BValue value)
  {
    if (!value.isSimple())
    {
      return false;
    }
    return !isSecuritySensitive(value);
  }

  private static boolean isSecuritySensitive(BValue value)
  {
    return value instanceof BIUnlinkable || value instanceof BBlob;
  }
  
  /**
   * Stays null until the first license rejection.
   */
  private static Logger log = null;
  /**
   * Read once in init; false until init succeeds.
   */
  private boolean licenseUi;
  private boolean licenseWb;

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  public static final String FILE_NAME_PARAMETER_KEY = "fileName";
}
