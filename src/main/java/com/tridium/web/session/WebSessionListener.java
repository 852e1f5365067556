package com.tridium.web.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Attaches a web session to every HttpSession the container creates, under
 * {@link WebSessionUtil#WEB_SESSION_ATTR}.
 */
public final class WebSessionListener
  implements HttpSessionListener
{
  @Override
  public void sessionCreated(HttpSessionEvent event)
  {
    event.getSession().setAttribute(WebSessionUtil.WEB_SESSION_ATTR, new HttpNiagaraWebSession(event.getSession()));
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent event)
  {
  }
}
