/*
 * Decides which views of the request's target the user may see and which one to render, once
 * "niagara.target" and "niagara.op" have been set by earlier filters. The web environment's views
 * are narrowed by webOpFilter, and exporters are removed. The result is stored as
 * "niagara.allViewInfos". The chosen view is stored as "niagara.viewInfo" only if the operation's
 * permissions cover it; otherwise the permissions it needs go to "niagara.viewInfoRequiredPerm". A
 * missing target or operation ends the request with 404; otherwise it continues down the chain.
 */
package com.tridium.web.filters;

import com.tridium.util.PxUtil;
import com.tridium.web.PxViewFilter;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.util.function.Predicate;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BPermissions;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to filter out invalid views.
 *
 */
public final class ViewFilter
  implements Filter
{

  public void init(FilterConfig filterConfig)
    throws ServletException
  {
  }

  public void destroy()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;

    // The target is only read here, never created, so this filter must run after whatever sets the
    // attribute.
    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    if (target == null)
    {
      req.getServletContext().log("No Target available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    WebOp op = (WebOp)req.getAttribute("niagara.op");
    if (op == null)
    {
      req.getServletContext().log("No WebOp available");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    IWebEnv env = op.getWebEnv();
    AgentList unfilteredViews = env.getViews(op);
    // Only views that hold the target permissions, pass the Px view and web profile checks, and
    // are not exporters end up in the list.
    AgentList views = webOpFilter(unfilteredViews, op);
    views = views.filter((Predicate<AgentInfo>)(AgentInfo info) -> isValidView(info));
    req.setAttribute("niagara.allViewInfos", views);
    if (views.size() > 0)
    {
      AgentInfo viewInfo = null;
      ViewQuery viewQuery = target.getViewQuery();
      if (viewQuery != null && viewQuery.getViewId() != null)
      {
        // An explicit view id is looked up in the unfiltered list, so it can pick a view that the
        // filtered list lacks; the permission check below still decides whether that view is
        // stored.
        viewInfo = env.getView(unfilteredViews, viewQuery.getViewId());
      }
      if (viewInfo == null)
      {
        // With no view id, or an id that matched nothing, the environment picks a default from the
        // filtered list.
        viewInfo = env.getDefaultView(op, views);
      }
      viewInfo = env.translate(op, viewInfo);

      // check permissions
      BPermissions actual   = op.getPermissionsForTarget();
      BPermissions required = viewInfo.getRequiredPermissions();

      // When permissions fall short, "niagara.viewInfo" stays unset and only the required
      // permissions are recorded, so later handlers can tell a denied view from no view.
      if (actual.has(required))
      {
        req.setAttribute("niagara.viewInfo", viewInfo);
      }
      else
      {
        req.setAttribute("niagara.viewInfoRequiredPerm", required);
      }
    }

    chain.doFilter(req, resp);
  }

////////////////////////////////////////////////////////////////////////////////
// web views include
////////////////////////////////////////////////////////////////////////////////

  public static String getViewId(WebOp op)
  {
    // Returns the id of the view doFilter stored for this operation's request. It returns an empty
    // string when there is no operation or request, or when no view was stored, which includes the
    // case where permissions fell short.
    if (op == null || op.getRequest() == null)
    {
      return "";
    }
    Object attr = op.getRequest().getAttribute("niagara.viewInfo");
    if (!(attr instanceof AgentInfo))
    {
      return "";
    }
    AgentInfo viewInfo = (AgentInfo)attr;
    // Px agents report the id of the Px view they wrap
    if (viewInfo instanceof PxUtil.PxAgent)
    {
      PxUtil.PxAgent pxAgent = (PxUtil.PxAgent)viewInfo;
      return pxAgent.getPxView().getAgentId();
    }
    return viewInfo.getAgentId();
  }

/*
 * WebOps Filter
 */
  public static AgentList webOpFilter(AgentList list, WebOp op)
  {
    if (list.size() > 0)
    {
      // An empty list is returned as is. Otherwise a view must hold the target's permissions, pass
      // PxViewFilter and match the user's web profile, all three combined with and.
      AgentFilter hasFilter = AgentFilter.has(op.getPermissionsForTarget());
      AgentFilter profileFilter = new WebUtil.ProfileFilter(op.getWebEnv().getWebProfile(op), op.get());

      list = list.filter(AgentFilter.and(AgentFilter.and(hasFilter, new PxViewFilter(op)), profileFilter));
    }
    return list;
  }

////////////////////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////////////////////

  private static boolean isValidView(AgentInfo info)
  {
    // Exporter agent types are dropped here, so they are never in the list the default view is
    // picked from.
    return !info.getAgentType().is(BExporter.TYPE);
  }

}
