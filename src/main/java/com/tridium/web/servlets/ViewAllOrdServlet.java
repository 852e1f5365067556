/*
 * Serves, as JSON, the list of views available for the ORD of the current request. doGet checks
 * that the client accepts JSON (and, for a custom media type, the "views" protocol at this class's
 * version), sets no-cache JSON headers, and passes the WebOp from request attribute "niagara.op"
 * to writeViewList. That method reads the view list from request attribute "niagara.allViewInfos",
 * drops translated duplicates in place, and picks one default view. It then writes one object per
 * view through writeView, which sorts each view type into hx, px, ux or wb using type infos
 * resolved once when the class loads.
 */
package com.tridium.web.servlets;

import com.tridium.file.util.PxFileUtil;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;
import com.tridium.nre.util.Version;
import com.tridium.web.RestUtil;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.file.types.text.BPxFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BServletView;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebDev;
import javax.baja.web.WebOp;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ViewAllOrdServlet
        extends HttpServlet
{
  /**
   * Answers 406 when JSON is not acceptable or a custom media type names another protocol or
   * version, and 400 when no WebOp is present or writing the list throws.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException
  {
    RestUtil util = new RestUtil(req, resp);
    if(!util.acceptJson())
    {
      resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      return;
    }
    RestUtil.Accept accept = util.getJsonAccept();
    if(accept.isCustomMediaType() &&
       (   !accept.getCustomProtocol().equals("views")
        || !accept.getCustomVersion().equals(version)))
    {
      resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      return;
    }

    // Headers are fixed here, before the op check, so they are set even on the 400 paths below.
    util.respond(accept, "application/json").respondNoCache();

    // Without this attribute there is no base ORD or view list to read, so the request is
    // rejected.
    WebOp op = (WebOp)req.getAttribute("niagara.op");
    if (op == null)
    {
      LOG.log(Level.SEVERE, "No WebOp available");
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    try
    {
      writeViewList(op, resp.getWriter());
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Error in writeViewList", e);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Walks the list from the end so a removal never shifts an entry still to be visited. An agent
   * is removed only when the web env translates it to a different id that another entry already
   * has; e.g. for [a, b] where b translates to a, b is removed and a stays.
   */
  public static void removeDuplicateAgents(WebOp op, AgentList list) throws Exception {
    IWebEnv env = op.getWebEnv();
    for (int i = list.size() - 1; i >= 0; --i) {
      AgentInfo agent = list.get(i);

      String agentId = agent.getAgentId();
      String translatedAgentId = env.translate(op, agent).getAgentId();

      // remove any agent whose translated id duplicates another agent in the list
      if (!translatedAgentId.equals(agentId)) {
        for (int j = 0; j < list.size(); j++) {
          AgentInfo other = list.get(j);
          if (i != j && translatedAgentId.equals(other.getAgentId())) {
            list.remove(agent);
            break;
          }
        }
      }
    }
  }

  /**
   * Modifies the request's view list in place before writing it. If no current view info is set,
   * the default id is an empty string.
   */
  public static Writer writeViewList(WebOp op, Writer writer) throws Exception
  {
    HttpServletRequest req = op.getRequest();
    AgentList list = (AgentList)req.getAttribute("niagara.allViewInfos");
    if (list == null)
    {
      // This propagates to doGet, which logs it and answers 400.
      throw new Exception("No views information available");
    }

    removeDuplicateAgents(op, list);

    Optional<AgentInfo> viewInfo = Optional.ofNullable((AgentInfo)req.getAttribute("niagara.viewInfo"));
    String defViewId = viewInfo.isPresent() ? viewInfo.get().getAgentId() : "";

    BOrd base = op.getOrdWithoutViewQuery();
    return writeViewList(list, base, writer, defViewId, op.getBaseOrdTarget(), op);
  }

  /**
   * Writes {"ord": base, "list": [...]} with one entry per agent, in list order. When cx is a
   * WebOp, its view query and web env drive matching and translation; otherwise ids are compared
   * untranslated and only defViewId picks the default.
   */
  public static Writer writeViewList(AgentList list, BOrd base, Writer writer, String defViewId, OrdTarget target, Context cx) throws Exception
  {
    IWebEnv env = null;
    WebOp op = null;
    ViewQuery viewQuery = null;

    if (cx instanceof WebOp) {
      op = (WebOp)cx;
      viewQuery = op.getViewQuery();
      env = op.getWebEnv();
    }

    JSONWriter out = QuickJSONWriter.make(writer);
    out.object()
       .key("ord").value(base.toString())
       .key("list").array();

    int defaultIndex = -1;

    for (int i = 0; i < list.size(); i++) {
      AgentInfo agent = list.get(i);

      String agentId = agent.getAgentId();
      // Both the raw and the translated id are compared, so either form can select the default.
      String translatedAgentId = op != null ? env.translate(op, agent).getAgentId() : agentId;

      // A non-empty view id in the query overrides defViewId; the first matching agent wins and
      // ends the search.
      if (viewQuery != null && viewQuery.getViewId() != null && !viewQuery.getViewId().isEmpty()) {
        // check to see if the agent matches the view query; mark as default if it does
        if (agentId.equals(viewQuery.getViewId()) || translatedAgentId.equals(viewQuery.getViewId())) {
          defaultIndex = i;
          break;
        }
      } else if (agentId.equals(defViewId) || translatedAgentId.equals(defViewId)) {
        defaultIndex = i;
        break;
      }
    }

    // With no match the first entry becomes default, so a non-empty list gets exactly one entry
    // with "def".
    if (defaultIndex == -1)
      defaultIndex = 0;

    // loop again to do the actual write
    for (int i = 0; i < list.size(); i++)
    {
      writeView(out, list.get(i), base, target, (i == defaultIndex), cx);
    }

    out.endArray().endObject();
    return writer;
  }

  /**
   * Flags are written only when true. "wd" is set for ux views when the bajaui WebDev is enabled,
   * and for other hx, px or wb views when webEditors is enabled. Views with none of these types
   * get "rjs" and any "builtRjs" ids, but only if they are concrete JavaScript form-factor-max
   * types.
   */
  @SuppressWarnings("unchecked")
  private static void writeView(JSONWriter out,
                                AgentInfo agent,
                                BOrd base,
                                OrdTarget target,
                                boolean isDefault,
                                Context cx)
  {
    TypeInfo typeInfo = agent.getAgentType();
    String agentId = agent.getAgentId();

    boolean hx = false;
    boolean px = false;
    boolean ux = false;
    boolean wb = false;

    out.object();
    {
      out.key("displayName").value(agent.getDisplayName(cx));
      out.key("moduleName").value(typeInfo.getModuleName());
      out.key("typeName").value(typeInfo.getTypeName());

      // Appends a view: query naming this agent to the base ORD, so opening the ORD selects this
      // view.
      BOrd ord = BOrd.make(base, "view:" + agentId).relativizeToSession();
      out.key("uri").value(WebUtil.toUri(target, "/ord/", ord));
      out.key("ord").value(ord.toString());

      BIcon icon = typeInfo.getIcon(cx);
      // Types without an icon fall back to object.png, so every entry has an icon URI; only the
      // first ORD of the icon is used.
      if (icon == null) icon = BIcon.std("object.png");
      out.key("icon").value(WebUtil.toUri(target, "/ord/", icon.getOrdList().get(0)));
      if(isDefault) out.key("def").value(true);

      if (typeInfo.is(BServletView.TYPE))
        out.key("sv").value(true);

      if (hxViewType != null && typeInfo.is(hxViewType)) {
        hx = true;

        // an hxPxView on a PX file with UxMedia (or when UxMedia is preferred) is marked as "ux" as well
        if(hxPxViewType != null && typeInfo.is(hxPxViewType) && target.get() instanceof BPxFile && (PREFER_UX_MEDIA || UX_MEDIA_TYPE.equals(PxFileUtil.getMedia((BPxFile)target.get())))) {
          ux = true;
        }
      }
      if (wbViewType != null && typeInfo.is(wbViewType))
        wb = true;

      if (pxViewType != null && typeInfo.is(pxViewType))
      {
        px = true;

        // Px views take ux from the agent's own media, not from the target file; the cast relies
        // on the pxViewType check above.
        if(UX_MEDIA_TYPE.equals(((BAbstractPxView) agent).getMedia().toString())) {
          ux = true;
        }
      }

      if (hx) out.key("hx").value(true);
      if (px) out.key("px").value(true);
      if (ux) out.key("ux").value(true);
      if (wb) out.key("wb").value(true);

      if(ux) {
        if(WebDev.get("bajaui").isEnabled()) {
          out.key("wd").value(true);
        }
      } else if(!(hx || px || wb)) {
        // Test if the type is a JavaScript object that is editable on larger devices like laptop and desktops
        if(typeInfo.is(BIJavaScript.TYPE) && typeInfo.is(BIFormFactorMax.TYPE) && !typeInfo.isAbstract()) {
          // If creating the instance fails, the error is logged and the entry is written without
          // "rjs" keys.
          try {
            final BIJavaScript js = (BIJavaScript)typeInfo.getInstance();
            final JsInfo jsInfo = js.getJsInfo(cx);

            // if there are built packages, list the build names/ids
            if(jsInfo.hasBuiltJs()) {
              out.key("builtRjs").array();

              for(String id : jsInfo.getBuiltJsIds()) {
                out.value(id);
              }

              out.endArray();
            }

            out.key("rjs").value(jsInfo.getJsId());
          } catch(Throwable e) {
            LOG.log(Level.SEVERE, "Unable to create JavaScript object instance", e);
          }
        }
      } else if(WebDev.get("webEditors").isEnabled()) {
        out.key("wd").value(true);
      }

    }
    out.endObject();
  }

  /**
   * These are resolved once from the registry and stay null when the type cannot be loaded;
   * writeView's null checks then skip that flag.
   */
  private static TypeInfo hxViewType;
  private static TypeInfo hxPxViewType;
  private static final TypeInfo pxViewType = BAbstractPxView.TYPE.getTypeInfo();
  private static TypeInfo wbViewType;
  static
  {
    try { hxViewType = Sys.getRegistry().getType("hx:HxView"); }
    catch (Throwable e) { hxViewType = null; }

    try { hxPxViewType = Sys.getRegistry().getType("hx:HxPxView"); }
    catch (Throwable e) { hxPxViewType = null; }

    try { wbViewType = Sys.getRegistry().getType("bajaui:Widget"); }
    catch (Throwable e) { wbViewType = null; }
  }

  private static final String UX_MEDIA_TYPE = "uxBuilder:UxMedia";
  /**
   * Read once when the class loads, inside a privileged block; when true, every hx Px view on a Px
   * file is flagged ux, whatever the file's media.
   */
  public static final boolean PREFER_UX_MEDIA = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.preferUxMedia"));
  /**
   * doGet rejects a custom "views" media type with any other version.
   */
  private static final Version version = new Version("1");
  static final Logger LOG = Logger.getLogger("web.viewAllOrdServlet");
}
