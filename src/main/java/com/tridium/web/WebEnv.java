package com.tridium.web;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.file.BExporter;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BServletView;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.web.js.BIJavaScript;

/**
 * The web module's environment: the views of a target are the registry's view agents on its type,
 * in registration order, and the first is the default.
 */
public class WebEnv
  implements IWebEnv
{
  @Override
  public AgentList getViews(WebOp op)
  {
    return Sys.getRegistry().getAgents(op.get().getType()).filter(WebEnv::isView);
  }

  @Override
  public AgentInfo getView(AgentList views, String viewId)
  {
    for (int i = 0; i < views.size(); i++)
      if (views.get(i).getAgentId().equals(viewId)) return views.get(i);
    return null;
  }

  @Override
  public AgentInfo getDefaultView(WebOp op, AgentList views)
  {
    return views.get(0);
  }

  /**
   * Views are used as they are: no web profile offers its own forms of them here.
   */
  @Override
  public AgentInfo translate(WebOp op, AgentInfo view)
  {
    return view;
  }

  /**
   * No profile module is installed, so requests have no web profile.
   */
  @Override
  public BIWebProfile getWebProfile(WebOp op)
  {
    return null;
  }

  /**
   * The user's home page, or the null ORD when there is no user.
   */
  @Override
  public BOrd getHomePage(WebOp op)
  {
    return op.getUser() == null ? BOrd.NULL : op.getUser().getHomePage();
  }

  private static boolean isView(AgentInfo agent)
  {
    TypeInfo type = agent.getAgentType();
    return type.is(BServletView.TYPE) || type.is(BExporter.TYPE) || type.is(pxView) ||
      (wbView != null && type.is(wbView)) || (type.is(BIFormFactorMax.TYPE) && type.is(BIJavaScript.TYPE));
  }

  private static Type find(String spec)
  {
    try
    {
      return Sys.getType(spec);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * The workbench profile and widget view types, null while their modules are absent.
   */
  public static final Type wbProfile = find("bajaui:WbProfile");
  public static final Type wbView = find("bajaui:Widget");
  public static final Type pxView = BAbstractPxView.TYPE;
}
