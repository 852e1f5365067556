package com.tridium.web;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;
import javax.baja.web.BIWebProfile;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Shared helpers for the web module's filters and servlets.
 */
public final class WebUtil
{
  private WebUtil()
  {
  }

  /**
   * Rethrow what a privileged action threw, as the servlet API allows.
   */
  public static void handleServletPrivilegedException(PrivilegedActionException e)
    throws IOException, ServletException
  {
    Exception cause = e.getException();
    if (cause instanceof IOException) throw (IOException)cause;
    if (cause instanceof ServletException) throw (ServletException)cause;
    if (cause instanceof RuntimeException) throw (RuntimeException)cause;
    throw new ServletException(cause);
  }

  /**
   * Send an error whose message is safe to show: the localized text of a localizable exception,
   * else the status's generic text; never the exception's own message or trace.
   */
  public static void sendSafeErrorToUser(HttpServletResponse resp, int status, Throwable e, Context cx)
    throws IOException
  {
    String message = e instanceof LocalizableRuntimeException
      ? ((LocalizableRuntimeException)e).getLocalizedMessage(cx)
      : Lexicon.make("net", cx == null ? null : cx.getLanguage()).get("Http.statusCode." + status);
    resp.sendError(status, Encode.forHtml(message));
  }

  /**
   * The URI under the prefix that names the ORD, relative to the session.
   */
  public static String toUri(OrdTarget target, String prefix, BOrd ord)
  {
    try
    {
      return new URI(null, null, prefix + ord.relativizeToSession(), null).toASCIIString();
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException("Cannot make a URI of " + ord, e);
    }
  }

  /**
   * Keeps the views a web profile can present: without a profile every view; a workbench view only
   * for the workbench profile.
   */
  public static class ProfileFilter
    extends AgentFilter
  {
    public ProfileFilter(BIWebProfile profile, BObject target)
    {
      this.profile = profile;
    }

    @Override
    public boolean test(AgentInfo agent)
    {
      return profile == null || !agent.getAgentType().is(WebEnv.wbView) || profile.getType().is(WebEnv.wbProfile);
    }

    private final BIWebProfile profile;
  }
}
