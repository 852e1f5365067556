package com.tridium.web.servlets;

import com.tridium.file.util.LicenseGenerator;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A restricted file servlet for logins.  Many file {@link javax.servlet.http.HttpServletRequest requests}
 * require a baja session to be active, however the login page requires access to the 
 * file system for its web resource files and custom templates.
 * 
 */
public final class LoginFileServlet extends UnauthenticatedServlet
{
  /**
   * Serves login-page resources without a session. Only generated license files, the logo and
   * login CSS named by the web service, jar resources under /core, and module: files from the
   * login template are served, and only when the file name matches webRcPattern. Anything else
   * gets 403.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // TODO: at this point in time we don't have a user, is that going to be a problem?  If it is, we could parse the session and cookies.
    BasicContext cx = new BasicContext(null, req.getLocale().toLanguageTag());
    String pathInfo = req.getPathInfo();
    // we always want a request path
    if (pathInfo == null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    else if (pathInfo.equals("/"))
    {
      // redirect to /login
      resp.sendRedirect("/login");
      return;
    }
    
    // Trimmed before the exact resource-ID comparisons below, so surrounding whitespace does not
    // stop a match.
    pathInfo = pathInfo.trim();
    BOrd ord = null;
    BIFile file = null;
    // check for logo because that may be located in a custom module
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    if (pathInfo.equals("/" + logo) || pathInfo.equals("/" + loginCss))
    {
      // Drops the leading slash, so "/logo" reads the web service value named "logo".
      BValue val = service.get(pathInfo.substring(1, pathInfo.length()));
      if (val != null) ord = BOrd.make(val.toString());
    }
    
    // check if eula or third party licenses.
    try
    {
      if (pathInfo.equals("/" + eula))
      {
        // A non-null ord skips the core and template branches, and a non-null file skips ord
        // resolution.
        ord = BOrd.NULL;
        file = LicenseGenerator.makeLicenseAgreement();
      }
      else if (pathInfo.equals("/" + thirdPartyLicenses))
      {
        ord = BOrd.NULL;
        file = LicenseGenerator.makeThirdPartyLicenses();
      }
    }
    catch (Exception e)
    {
      // Any failure while generating a license file is answered with 403.
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    
    // serve resources that come directly from the jettyWrapper jar file.
    if (ord == null && pathInfo.startsWith(corePath))
    {
      // Reached only when no logo, CSS or license ID matched.
      handleCoreResource(req, resp);
      return;
    }
    // else, it's referring to the login template service
    if (ord == null)
    {
      // Every other path is mapped by the login template into an ord.
      ord = BLoginTemplate.getLoginTemplate().resourceToOrd(pathInfo);
      // it's only going to be a local file reference, i.e. module://
      try
      {
        OrdQuery[] queries = ord.parse();
        // Exactly one query with the module scheme is accepted, e.g. a single module: ord.
        // Multi-part or other schemes get 403.
        if (queries.length != 1 || !queries[0].getScheme().equals("module"))
        {
          resp.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }
      catch (SecurityException se)
      {
        log(getServletName() + ": " + se.getMessage(), se);
        LocalizableRuntimeException lre = new LocalizableRuntimeException("web", "login.failed.unknown.details", null, se);
        WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_FORBIDDEN, lre, cx);
        return;
      }
      // if this 404's, the browser will redirect for us
      catch (SyntaxException s)
      {
        log(getServletName() + ": " + s.getMessage(), s);
        LocalizableRuntimeException lre = new LocalizableRuntimeException("net", "Http.statusCode.404", null, s);
        WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_NOT_FOUND, lre, cx);
        return;
      }
      catch (Exception e)
      {
        log(getServletName() + ": " + e.getMessage(), e);
        WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_NOT_FOUND, e, cx);
        return;
      }
    } 
    if (file == null)
    {
      try 
      { 
        // Any failure here leaves file null, which ends in 403 below.
        ord = ord.normalize();
        file = (BIFile)ord.get(BLocalHost.INSTANCE, cx);
      }
      catch (Throwable t) 
      {
        // Probably not a local file. Let it fall through to send a 403
      }

    }
    // if the requested file is not a directory and has a pre-defined web resource pattern, allow browser to read
    if (file != null && !file.isDirectory() && webRcPattern.matcher(file.getFileName()).matches())
    {
      // Only a bare name made of word characters, dots, commas, whitespace and hyphens, with a
      // listed extension, passes. "login.css" matches; "a/b.css" and "page.html" do not.
      resp.setContentType(file.getMimeType());
      resp.setContentLength((int)file.getSize());
      InputStream in = null;
      OutputStream out = null;
      try
      {
        in = file.getInputStream();
        out = resp.getOutputStream();
        BajaFileUtil.pipe(in, out);
      }
      finally
      {
        // The nested finally closes the output even if closing the input throws.
        try
        {
          if (in != null) in.close();
        }
        finally
        {
          if (out != null) out.close();
        }
      }
    }
    else
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
  }

  /**
   * Serves only the last path segment from the jar resource directory. For example,
   * "/core/x/login.js" reads "/com/tridium/jettyWrapper/rc/login.js".
   */
  private void handleCoreResource(HttpServletRequest req, HttpServletResponse resp) throws IOException 
  {
    String pathInfo = req.getPathInfo();
    InputStream in = null;
    OutputStream out = null;
    try 
    {
      // A trailing slash would leave an empty resource name, so it is refused.
      if (pathInfo.endsWith("/"))
      {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      // lastIndexOf keeps the leading slash, so concatenating with coreRc forms a valid resource
      // path.
      String resourceName = pathInfo.substring(pathInfo.lastIndexOf("/"));
      in = getClass().getResourceAsStream(coreRc + resourceName);
      if (in == null)
      {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      out = resp.getOutputStream();
      // The content type comes from the registry file type for the resource's extension.
      TypeInfo type = Sys.getRegistry().getFileTypeForExtension(FileUtil.getExtension(resourceName));
      // TODO can we have a Context object here?
      BIFile file = (BIFile)type.getInstance();
      resp.setContentType(file.getMimeType());
      BajaFileUtil.pipe(in, out);
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      finally
      {
        if (out != null) out.close();
      }
    }
  } 
  
  private static Pattern webRcPattern = Pattern.compile("^[.\\w,\\s-]+\\.(css|js|png|svg|gif|jpg|jpeg|txt)$", Pattern.CASE_INSENSITIVE);
  /**
   * Valid resource ID for the eula agreement.   
   */
  public static final String eula = "eula";
  /**
   * Valid resource ID for the third party license file.
   */
  public static final String thirdPartyLicenses = "thirdPartyLicenses";
  /**
   * Valid resource ID for the release logo.
   */
  public static final String logo = "logo";
  /**
   * Valid resource ID for login css requests.
   */
  public static final String loginCss = "loginCss";
  /**
   * Local path for wrapper module login resources.
   */
  private static final String corePath = "/core";
  /**
   * Resource directory for core login resources.
   */
  private static final String coreRc = "/com/tridium/jettyWrapper/rc";
}
