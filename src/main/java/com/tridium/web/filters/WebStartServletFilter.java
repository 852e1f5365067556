/*
 * Blocks requests under "/webstart" and "/wb" whose URI is not on a fixed allow list, answering
 * 403 with the localized "webstart.accessDenied.message" text from the web lexicon. Every other
 * URI passes down the chain untouched.
 */
package com.tridium.web.filters;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.baja.util.Lexicon;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebStartServletFilter implements Filter
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)servletRequest;
    HttpServletResponse resp = (HttpServletResponse) servletResponse;

    String uri = req.getRequestURI();
    // The prefixes are plain string checks, so "/wbx" or "/webstartfoo" also fall under them and
    // are denied, because every pattern needs the slash after the prefix. For example,
    // "/wb/policy" passes and "/wb/other" gets 403.
    if ((uri != null && uri.startsWith("/webstart") && !NWL_URI_PATTERN.matcher(uri).matches() && !JXBROWSER_URI_PATTERN.matcher(uri).matches())
        || (uri != null && uri.startsWith("/wb") && !WB_URI_PATTERN.matcher(uri).matches()))
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, WEBLEX.get("webstart.accessDenied.message"));
    }
    else
    {
      filterChain.doFilter(servletRequest, servletResponse);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
  }

  private static final Lexicon WEBLEX = Lexicon.make("web");
  /**
   * Allowed webstart names are nwl, nwl_download, nwl_redirect with any suffix, and two installer
   * file names.
   */
  private static final Pattern NWL_URI_PATTERN = Pattern.compile("^/webstart/(nwl(_download|_redirect.*)?$|NiagaraWebLauncher(-x86)?.msi)$");
  private static final Pattern JXBROWSER_URI_PATTERN = Pattern.compile("^/webstart/(jxbrowser.*|webstartparams)$");
  /**
   * Allowed /wb paths are a fixed set of names; module/baja, bin and readzip also accept any
   * suffix.
   */
  private static final Pattern WB_URI_PATTERN = Pattern.compile("^/wb/(webstartextjars|module(cachinginfo|list|/baja.*)?$|bin.*|killntokens|policy|lexiconmodulelist|sysprops|readzip.*|logon|webstartlex)$");
}
