package com.tridium.web.filters;

import com.tridium.nre.util.SecurityManagerUtil;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BLocalScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OrdTargetFilter resolves the target BObject.
 *
 */
public final class OrdTargetFilter
  implements Filter
{

//////////////////////////////////////////////////////////////////////////
// Filter
//////////////////////////////////////////////////////////////////////////

  /**
   * Initialize OrdTargetFilter.
   */
  public void init(FilterConfig filterConfig)
    throws ServletException
  {
  }

  /**
   * Destroy nothing.
   */
  public void destroy()
  {
  }

  /**
   * Resolve Context from ord path and segment extra after "?" if any and
   * setup the request attribute "niagara.target". Unless there is
   * an exception, this filter always calls next in chain.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    final Context cx;

    // check request/response type
    final HttpServletRequest req = (HttpServletRequest)request;
    final HttpServletResponse resp = (HttpServletResponse)response;

    // get context from BWebSession; by this point it should have been set into
    // the request attributes; if not we'll 400
    cx = (Context)req.getAttribute("niagara.context");
    if (cx == null || cx.getUser() == null)
    {
      log(req, "No Context available");
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // check request query which may include ord path segment
    // e.g., http file read with a URL like: www.example.com/ord/file:/image.png?size=LARGE
    String query = req.getQueryString();
    // and ord is whatever extra that's left after the context path and servlet path
    boolean needsDecoding = true;
    String ordStr = req.getPathInfo();
    if (ordStr == null)
    {
      ordStr = query;
      query = null;
    }
    else
    {
      // strip initial slash
      if (ordStr.startsWith("/"))
      {
        ordStr = ordStr.substring(1, ordStr.length());
        if (query != null)
          ordStr = ordStr + "?" + decodeUri(query);
        needsDecoding = false;
      }
    }

    // if no ord then encode Root Ord
    BOrd ord = ordStr != null && ordStr.length() > 1 ? toOrd(ordStr, needsDecoding) : BLocalScheme.ORD;

    //
    // parse the ord and verify schemes in the path are allowable
    //

    OrdQuery[]  queries;

    try
    {
      queries = ord.parse();
    }
    catch (Throwable e)
    {
      log(req, "Unable to parse ORD: " + ord, e);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // verify no sql schemes
    int len = queries.length;
    for (int i=0; i<len; ++i)
    {
      if (queries[i].getScheme().equals("sql"))
      {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }

    //
    // the ord is secure, so resolve
    // the relative ord to a target obj
    //

    try
    {
      final BOrd o = ord.normalize();

      // this block of code uses an AccessControlContext that contains 
      // the SubjectDomainCombiner to properly resolve the ord for user  

      AccessControlContext privilegedContext = 
        AccessController.doPrivileged((PrivilegedAction<AccessControlContext>) AccessController::getContext);
      AccessControlContext privilegedContextWithSubject = 
          SecurityManagerUtil.addSubjectToContext(privilegedContext);

      AccessController.doPrivileged(
        (PrivilegedAction<Void>) () -> {
          // perform the actual resolution;
          OrdTarget target = o.resolve(BLocalHost.INSTANCE, cx);
          // store the file target
          req.setAttribute("niagara.target", target);
          return null;
        }, privilegedContextWithSubject);
    }
    catch (AccessControlException a)
    {
      log(req, "Unable to resolve ORD", a);
      LocalizableRuntimeException e = 
        new LocalizableRuntimeException("web", "web.ord.resolve.accessDenied", null, a);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_FORBIDDEN, e, cx);
      return;
    }
    catch (Throwable e)
    {
      log(req, "Unable to resolve ORD", e);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_NOT_FOUND, e, cx);
      return;
    }

    // done, follow the next link in the chain
    chain.doFilter(req, resp);
  }

  private void log(HttpServletRequest req, String msg)
  {
    req.getServletContext().log(msg);
  }

  private void log(HttpServletRequest req, String msg, Throwable e)
  {
    req.getServletContext().log(msg, e);
  }

//////////////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////////////
 
  /**
   * Encode the input ord to a web path starting with "/ord/".
   * If ord is null then "/ord".
   */
  public static String fromOrd(BOrd ord)
    throws URISyntaxException
  { 
    if (ord.isNull())
      return "/ord";
    URI uri = new URI(null, null, "/ord/" + ord.toString(), null);
    return uri.toASCIIString();
  } 

  /**
   * Decode the input web path relative to context path.  Typically this
   * is getPathInfo() with the leading slash stripped off, but this is
   * not always the case since servlets might use addition prefixes
   * after the context path.  Return BOrd.NULL if the input is an
   * empty string.
   */
  public static BOrd toOrd(String path)
    throws UnsupportedEncodingException
  { 
    return toOrd(path, true);
  } 
  
  private static BOrd toOrd(String path, boolean needsDecoding)
    throws UnsupportedEncodingException
  {
    if (path.isEmpty())
      return BOrd.NULL;

    // decodeUri keeps '+' literal in ords
    return needsDecoding ? BOrd.make(decodeUri(path)) : BOrd.make(path);
  } 

  /*
   * URL-decode the input as UTF-8, keeping '+' as a literal '+'
   * instead of turning it into a space.
   */
  private static String decodeUri(String uri) 
    throws UnsupportedEncodingException
  {
    return URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("web");

}
