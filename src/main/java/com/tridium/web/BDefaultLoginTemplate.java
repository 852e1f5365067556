package com.tridium.web;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.authn.LoginFailureCause;
import com.tridium.json.JSONObject;
import com.tridium.sys.license.BSMANotificationSettings;
import com.tridium.sys.license.NLicenseManager;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.web.servlets.LoginSupport;
import com.tridium.web.servlets.WebStartServlet;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BClientEnvironments;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.baja.web.mobile.BMobileClientEnvironment;
import javax.baja.xml.XWriter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * The default login template for Niagara.
 *
 */

public final class BDefaultLoginTemplate
  extends BLoginTemplate
{

  public static final BDefaultLoginTemplate INSTANCE = new BDefaultLoginTemplate();
  public static final Type TYPE = Sys.loadType(BDefaultLoginTemplate.class);

  /**
   * This is read once, when the class loads, under doPrivileged so a restricted caller can still
   * read the property. When the property is not set, the value is "IE=edge".
   */
  private static final String xuaCompatibleContent =
        AccessController.doPrivileged((PrivilegedAction<String>)()->
          System.getProperty("niagara.profile.X-UA-Compatible-content", "IE=edge"));

  @Override
  public Type getType() 
  {
    return TYPE;
  }  
  

  @Override
  public synchronized void write(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
  {
    // This field must be set before getInnerForm, getSchemeSelect and getSMAExpirationNotice run,
    // because they read it rather than making their own lexicon. It is set again on every request.
    lex = Lexicon.make("web", req.getLocale());

    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    Context ctx = new BasicContext(null, req.getLocale().toLanguageTag());
    
    String username = getRequestedUsername(req);
    
    String inner = getInnerForm(username, ctx, req);
    String extraForms = getExtraForms(username, ctx, req);
    
    // With no username in the session yet, the form posts only the name to the prelogin step. Once
    // a name is known, it posts credentials to j_security_check.
    String action = (username == null) ? "prelogin" : "j_security_check";

    Map<String, String> map = new HashMap<String, String>();
    map.put("compatibilityContent", XWriter.safeToString(xuaCompatibleContent, false));
    map.put("title", getTitle(ctx));
    map.put("login", lex.getHtmlSafe("login"));
    map.put("logo", service.get("logo") == null ? "" : Template.process(logoTemplate));
    map.put("loginCss", service.get("loginCss") == null ? "" : Template.process(loginCssTemplate));
    map.put("action", action);
    map.put("loginForm", inner);
    map.put("extraForms", extraForms);
    
    Map<String, String> eulaMap = new HashMap<String, String>();
    eulaMap.put("loginEulaPretext", lex.getHtmlSafe("login.eula.preText"));
    eulaMap.put("loginEulaLinkSubText", lex.getHtmlSafe("login.eula.linkSubText"));
    // The lexicon text is HTML-safe and is then also escaped for a JavaScript string context.
    eulaMap.put("loginEulaLink", Encode.forJavaScript(lex.getHtmlSafe("login.eula.eulaLinkTitle")));
    eulaMap.put("loginEulaLinkThirdParty", 
      Encode.forJavaScript(lex.getHtmlSafe("login.eula.thirdPartyLicensesLinkTitle")));
    map.put("eula", Template.process(eulaMap, eulaTemplate));
    map.put("autoLogoffInformation", lex.getHtmlSafe("login.autoLogoffInformation"));

    String webstartDiv = "";
    
    if (shouldAddWebStartJnlpLink(service, req))
    {
      Map<String, String> webstartTemplateParams = new HashMap<String, String>();
      
      webstartTemplateParams.put("wbLiteLink", getWbLiteAnchorText(req, lex));
      webstartTemplateParams.put(
        "webStartJnlpDownloadClass",
        UserAgent.isNiagara4WebStart(req) || UserAgent.isNiagaraWebLauncher(req)
          ? "webStartJnlpDownloadHidden"
          : "");

      webstartDiv = Template.process(webstartTemplateParams, webstartTemplate);
    }
        
    NLicenseManager lm = (NLicenseManager)Sys.getLicenseManager();
    Optional<Long> maintenanceExpiration = lm.getLicenseMaintenanceExpiration(Sys.getBajaVendor());
    // With no maintenance expiration for the vendor, null is passed and no notice is produced.
    map.put("sma", getSMAExpirationNotice(maintenanceExpiration.orElse(null), ctx));
    
    map.put("webstart", webstartDiv);
    
    String loginFailed = lex.getHtmlSafe("login.failed");

    LoginFailureCause loginFailureCause = WebSessionUtil
      .getSession(req)
      .getAttribute("loginFailureCause");

    // A cause stored in the session takes precedence. The query parameter is used only when the
    // session has none. An unrecognized name falls back to GENERIC instead of throwing.
    if (loginFailureCause == null)
    {
      String queryLoginFailureCause = req.getParameter("loginFailureCause");

      if (queryLoginFailureCause != null)
      {
        try
        {
          loginFailureCause = LoginFailureCause.valueOf(queryLoginFailureCause);
        }
        catch (IllegalArgumentException e)
        {
          loginFailureCause = LoginFailureCause.GENERIC;
        }
      }
    }

    if (loginFailureCause != null)
    {
      loginFailed =
        Encode.forHtml(loginFailureCause.getDefaultFailureTitle(req.getLocale()));

      loginFailed = loginFailed + "<br />" +
        Encode.forHtml(loginFailureCause.getDefaultFailureMessage(req.getLocale()));
      
      // A session timeout replaces both the title and the message with the auto-logoff text. Any
      // loginFailureInfo is still appended after it.
      if(loginFailureCause.equals(LoginFailureCause.SESSION_TIMEOUT))
        loginFailed = lex.getHtmlSafe("login.autoLogoffInformation");
      
      String loginFailureInfo = WebSessionUtil.getSession(req).getAttribute("loginFailureInfo");
      if (loginFailureInfo != null)
      {
        loginFailed = loginFailed + ": " + loginFailureInfo;
      }
    }

    map.put("loginFailed", loginFailed);
    map.put("resetMessage", makeResetMessage(req));
    map.put("noScript", lex.getHtmlSafe("no.javascript"));
    
    String html = Template.process(map, loginTemplate);
    
    resp.getWriter().print(html);
  }

  private String getTitle(Context ctx)
  {
    String title =  Sys.getStation().getStationDisplayName(ctx);
    // A station without a display name gets an empty title.
    return title != null ? Encode.forHtml(title) : "";
  }

  /**
   * Retrieves the text for the wbLite anchor tag (i.e. download link).
   *
   * @param req The request being processed
   * @param lex The lexicon
   *
   * @return The text for the wbLite anchor
   */
  private String getWbLiteAnchorText(HttpServletRequest req, Lexicon lex)
  {
    String wbLiteHref = "/webstart/nwl";
    String lexKey = "login.nwl.link";

    boolean webLauncher = UserAgent.isNiagaraWebLauncher(req);
    boolean n4WebStart = UserAgent.isNiagara4WebStart(req);
    boolean axWebStart = UserAgent.isNiagaraAxWebStart(req);

    // In the case of web launcher (nwl) or new niagara web start the href will be different
    if (webLauncher || n4WebStart)
    {
      String initialPath = "/";
      // Web Launcher opens at the URI the user originally asked for. Without one, it opens at the
      // root path "/".
      String originURI = WebSessionUtil.getSession(req).getAttribute("originURI");

      if (originURI != null)
      {
        initialPath = originURI;
      }

      wbLiteHref = WebStartServlet.makeWbLitePath(initialPath);
      // An AX Web Start client that also matches here gets the "other" wording instead of "new".
      if (axWebStart)
      {
        lexKey = "login.nwl.other";
      }
      else
      {
        lexKey = "login.nwl.new";
      }
    }

    String wbLiteFileLink = "<a id=\"niagara_webLauncherExternalLink\" href=\"" + wbLiteHref + "\">" +
      lex.getHtmlSafe("login.webstart.link") + "</a>";
    // The empty argument fills the message's placeholder, and the link is appended after the
    // message.
    String text = lex.getHtmlSafeText(lexKey, new Object[]{""}) + wbLiteFileLink;

    // Warn about the non-matching version
    if (axWebStart && webLauncher)
    {
      text = "<div class=\"webstartVersionWarning\">" +
             lex.getHtmlSafe("login.webLauncher.differentVer") + "<br />" + text +
             "</div>";
    }

    return text;
  }

  /**
   * Maps resource name to ORD.
   */
  @Override public BOrd resourceToOrd(String path)
  {
    return BOrd.make("module://web/com/tridium/web/rc" + path);
  }

  private String getRequestedUsername(HttpServletRequest req)
  {
    return WebSessionUtil.getSession(req).getAttribute("username");
  }
  
  private String getInnerForm(String username, Context ctx, HttpServletRequest req)
    throws IOException
  {
    if (username != null)
    {
      BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
      BAuthenticationScheme authnScheme = null;

      NiagaraWebSession webSession = WebSessionUtil.getSession(req);
      // The chosen form is cached in the session, so later requests in the same session reuse it
      // without resolving the scheme again.
      BILoginHTMLForm inner = webSession.getAttribute("currentForm");
      
      BAuthenticationService authnService =
        (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      // Under strict authentication, the scheme chosen in the prelogin select is used. Otherwise
      // the user's own scheme is looked up, and any failure in that lookup falls back to digest.
      if (authnService.getStrictAuthentication())
      {
        authnScheme = LoginSupport.getSelectedAuthenticationScheme(webSession);
      }
      else
      {
        try
        {
          authnScheme = userService.getAuthenticationSchemeForUser(username);
        }
        catch (Exception e)
        {
          // fall back to digest when the user's scheme can't be determined
          authnScheme = new BDigestAuthenticationScheme();
        }
      }
      
      if (inner == null)
      {
        inner = (BILoginHTMLForm)authnScheme.getAgentOn(BILoginHTMLForm.class);
        // A scheme that has no login form agent falls back to the digest form. authnScheme is
        // reassigned too, so later code sees digest as the scheme.
        if (inner == null)
        {
          authnScheme = new BDigestAuthenticationScheme();
          inner = (BILoginHTMLForm)authnScheme.getAgentOn(BILoginHTMLForm.class);
        }
        webSession.setAttribute("currentForm", inner);
      }

      // pipe through the username as initializer
      ctx = new BasicContext(ctx,  BFacets.make("initUsername",
                                                Encode.forHtmlAttribute(username)));
      inner.initialize(req, ctx);
      
      Boolean reset = webSession.getAttribute("forceReset");
      if (reset != null && reset)
      {
        // In forceReset mode the scheme must be a BPasswordAuthenticationScheme. Any other scheme
        // makes this cast throw ClassCastException.
        BGlobalPasswordConfiguration config = 
          ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
        BPasswordStrength strength = config.getPasswordStrength();
        Map<String, String> map = new HashMap<String, String>();
        map.put("pwdStrength", getPasswordStrengthJSON(strength));
        
        String error = webSession.getAttribute("resetError");
        // The error is removed once it has been read, so it is shown on only one page load.
        webSession.removeAttribute("resetError");
        if (error != null)
        {
          error = "alert('Error resetting password:\n\n" + Encode.forJavaScript(error) + "');";
          // This runs after encoding, so it only turns the two literal newlines in the prefix into
          // "\n" escapes. Without it, the string literal would break across lines inside the
          // script.
          error = error.replace("\n", "\\n");
          map.put("resetError", error);
        }
        else
          map.put("resetError", "");
        
        return Template.process(map, inner.getLoginFormHTML(ctx, true));
      }
      Long expTime = webSession.getAttribute("passwordExpires");
      if (expTime != null)
      {
        // pw is expiring, show message
        Lexicon lex = Lexicon.make("fox", ctx.getLanguage());
        BAbsTime exp = BAbsTime.make(expTime);
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("passExpTitle", lex.getHtmlSafe("fox.login.password.expirationTitle"));
        
        Boolean networkUser = webSession.getAttribute("networkUser");
        BOrd resource;
        // Network users get an OK-only notice. Station users get a yes/no choice on resetting
        // their password.
        if (networkUser != null && networkUser)
        {
          // network user password expiry
          map.put("passExpMessage", 
                  lex.getHtmlSafeText("fox.network.user.password.expiring", new Object[] { exp }));
          map.put("ok", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.ok"));
          resource = networkPasswordExpirationTemplate;
        }
        else
        {
          // station user password expiry
          map.put("passExpMessage", 
                  lex.getHtmlSafeText("fox.user.password.expiring", new Object[] { exp }));
          map.put("no", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.No"));
          map.put("yes", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.Yes"));
          resource = passwordExpirationTemplate;
        }
        return Template.process(map, resource);
      }
      else
      {
        // normal login form
        return inner.getLoginFormHTML(ctx, false);
      }
    }
    else
    {
      // Produce the "prelogin" portion of the login form, suitable for supplying a user name.
      BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
      Lexicon lex = Lexicon.make("web", ctx.getLanguage());
      Map<String, String> map = new HashMap<String, String>();
      map.put("userName", lex.getHtmlSafe("login.username"));
      map.put("login", lex.getHtmlSafe("login"));
      // This maps the service flag to the HTML autocomplete values "on" and "off".
      map.put("autocomplete", service.getAllowUsernameAutocomplete() ? "on" : "off");
      map.put("schemeSelect", getSchemeSelect(ctx));
      return Template.process(map, preLoginTemplate);
    }
  }
  
  /**
   * This method creates a section to insert into the login form that is below the normal
   * authentication scheme login form.
   * 
   * The base implementation obtains all of the available BSSOAuthenticationSchemes to create
   * buttons on the page that when clicked will start the SSO Authentication portion of
   * the workflow. 
   * 
   * @param ctx The passed in context
   * @return The HTML string for inserting into the default login page.
   * @throws IOException Thrown if there is an exception while processing a template.
   */
  private String getExtraForms(String username, Context ctx, HttpServletRequest req)
    throws IOException
  {
    BAuthenticationService authnService = 
        (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    BSSOConfiguration ssoConfiguration = authnService.getSsoConfiguration();
    Lexicon lex = Lexicon.make("web", ctx.getLanguage());
    
    // skip if in forceReset mode
    Boolean reset = WebSessionUtil.getSession(req).getAttribute("forceReset");
    // SSO buttons are left out while a forced password reset is pending.
    if (reset != null && reset)
      return "";

    // Form buttons for each SSO Auth Scheme.
    StringBuilder ssoButtonsHTML = new StringBuilder();
    authnService.getSupportedSchemes()
        .stream()
        .filter(s -> s instanceof BSSOAuthenticationScheme)
        .map(s -> (BSSOAuthenticationScheme)s)
        .forEach(scheme->
        {
          try
          {
            Map<String, String> buttonMap = new HashMap<>();
            buttonMap.put("loginButtonText", 
                Encode.forHtmlContent(scheme.getLoginButtonText()));
            
            Optional<String> helpHTML = scheme.getHelpHTML();
            // The help link text appears only when the scheme supplies help HTML. That help HTML
            // is inserted as given, without encoding.
            buttonMap.put("helpLinkText", helpHTML.isPresent() 
                ? Encode.forHtmlContent(lex.getHtmlSafe("sso.web.help", "Help"))
                : "");
            buttonMap.put("helpHTML", scheme.getHelpHTML().orElse(""));
            buttonMap.put("ssoId", Encode.forHtml(scheme.getName()));
            
            ssoButtonsHTML.append(Template.process(buttonMap, ssoButtonTemplate));
          }
          catch(IOException e) {
          }
        });
    
    String extraForms = "";     
    // With no SSO schemes, the whole SSO section is omitted.
    if (ssoButtonsHTML.length() > 0)
    {
      Map<String, String> ssoMap = new HashMap<>();
      
      // The SSO section is hidden only after a username has been entered, and only when the
      // configuration turns off displaying SSO schemes on the login page.
      String hidden = 
        username != null && !authnService.getSsoConfiguration().getDisplaySSOSchemesOnLoginPage()
          ? "hidden"
          : "";    
      
      String rememberChoice = lex.getHtmlSafe(LEX_WEB_REMEMBER);
      String rememberDomain = ssoConfiguration.getRememberMyChoiceDomain();
        // A null or empty domain falls back to the station-only wording.
        rememberDomain = (rememberDomain == null || rememberDomain.isEmpty()) ?
          lex.getHtmlSafe(LEX_WEB_REMEMBER_STATION) :
          lex.getHtmlSafeText(LEX_WEB_REMEMBER_DOMAIN, new Object[] {rememberDomain});
            
      String rememberText = String.format("%s<br>(%s)", rememberChoice, rememberDomain);

      ssoMap.put("hidden", hidden);
      ssoMap.put("rememberText", rememberText);
      ssoMap.put("ssoButtons", ssoButtonsHTML.toString());
      ssoMap.put("ssoEulaText", lex.getHtmlSafe(LEX_WEB_EULA));
      extraForms += Template.process(ssoMap, ssoSectionTemplate);
    }
    
    return extraForms;
  }

  /**
   * Creates the form select used to choose the authentication scheme when strict
   * authentication is enabled.
   *
   * @param ctx a baja context.
   * @return an HTML string.
   * @throws IOException if there is an error creating the HTML.
   */
  private String getSchemeSelect(Context ctx) throws IOException {
    String schemeSelect = "";

    // For strict authentication, the selected authentication scheme must first be chosen.
    BAuthenticationService authnService = 
        (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    if (authnService.getStrictAuthentication())
    {
      // The service's default scheme for login forms is preselected in the list.
      String defaultSchemeName = authnService.getDefaultSchemeWithAgent(BILoginHTMLForm.class).getName();
      List<BAuthenticationScheme> schemes = authnService.getSchemesWithAgent(BILoginHTMLForm.class);
     
      StringBuilder schemeOptions = new StringBuilder();
      for (BAuthenticationScheme scheme : schemes)
      {
        String schemeName = scheme.getName();
        String displayName = scheme.getDisplayName(ctx);
        String selected = "";
        if (schemeName.equals(defaultSchemeName))
        {
          selected = " selected";
        }
        // Scheme names are written into the option value as they are. Only the display names are
        // HTML-encoded.
        schemeOptions.append("<option value=\"").append(schemeName).append('\"').append(selected).
          append('>').append(Encode.forHtml(displayName)).append("</option>\n");
      }
      Map<String, String> schemeSelectMap = new HashMap<>();
      schemeSelectMap.put("scheme", lex.getHtmlSafe("login.scheme"));
      schemeSelectMap.put("schemes", schemeOptions.toString());
      schemeSelect = Template.process(schemeSelectMap, schemeSelectTemplate);
    }
    return schemeSelect;
  }
  
  private String makeResetMessage(HttpServletRequest req)
    throws IOException
  {
    String username = getRequestedUsername(req);
    
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BAuthenticationScheme authnScheme = userService.getAuthenticationSchemeForUser(username);
    
    NiagaraWebSession webSession = WebSessionUtil.getSession(req);
    Boolean reset = webSession.getAttribute("forceReset");
    if (reset != null && reset)
    {
      Map<String, String> map = new HashMap<String, String>();
      
      // Schemes without password rules still produce the reset template, but with an empty map.
      if (authnScheme instanceof BPasswordAuthenticationScheme)
      {
        BGlobalPasswordConfiguration config = 
          ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
        BPasswordStrength strength = config.getPasswordStrength();
        Lexicon web = Lexicon.make("web", req.getLocale());
        Lexicon user = Lexicon.make("baja", req.getLocale());
        
        map.put("resetTitle", web.getHtmlSafe("login.password.reset"));
        map.put("resetMessage", web.getHtmlSafe("login.password.reset.details"));
        map.put("strength", user.getHtmlSafeText("user.password.notStrong"));
        
        map.put("length", 
          user.getHtmlSafeText(
            "user.password.notLongEnough", new Object[] { strength.getMinimumLength() + "" }));
        map.put("digits", 
          user.getHtmlSafeText(
            "user.password.notEnoughDigits", new Object[] { strength.getMinimumDigits() + "" }));
        map.put("lower", 
          user.getHtmlSafeText(
            "user.password.notEnoughLowerCase", new Object[] { strength.getMinimumLowerCase() + "" }));
        map.put("upper", 
          user.getHtmlSafeText(
            "user.password.notEnoughUpperCase", new Object[] { strength.getMinimumUpperCase() + "" }));
        map.put("special", 
          user.getHtmlSafeText(
            "user.password.notEnoughSpecial", new Object[] { strength.getMinimumSpecial() + "" }));
      }
      
      return Template.process(map, resetMessageTemplate);
    }
    else
      return "";
  }

  private String getPasswordStrengthJSON(BPasswordStrength pwdStrength)
  {
    JSONObject obj = new JSONObject();
    // These keys are the password strength rules handed to the reset form as JSON.
    obj.put("minimumDigits", pwdStrength.getMinimumDigits());
    obj.put("minimumLength", pwdStrength.getMinimumLength());
    obj.put("minimumLowerCase", pwdStrength.getMinimumLowerCase());
    obj.put("minimumSpecial", pwdStrength.getMinimumSpecial());
    obj.put("minimumUpperCase", pwdStrength.getMinimumUpperCase());
    return obj.toString();
  }

  /**
   * The JNLP link to run Web Launcher should be added if all of the following are satisfied:
   * <ul>
   * <li>A valid license is present</li>
   * <li>JNLP deployment has been enabled</li>
   * <li>The current request is not from a mobile environment, or is from a mobile environment
   * and the mobile download link system property has been set to "true"</li>
   * </ul>
   *
   * @param service A reference to the service instance
   * @param req An HTTP request object to facilitate information retrieval
   *
   * @return Determination on whether the link should be added.
   */
  private boolean shouldAddWebStartJnlpLink(BWebService service, HttpServletRequest req)
  {
    // Has a valid license been installed
    if (!isLicensedForWebStart(service))
    {
      return false;
    }

    // Is JNLP deployment enabled?
    if (!service.getWebStartConfig().getWebStartEnabled())
    {
      return false;
    }

    String userAgent = req.getHeader("user-agent");
    // A request with no user-agent header is treated as non-mobile.
    if (userAgent != null && isMobileEnvironment(userAgent, service))
    {
      return shouldAddJnlpLinkForMobile();
    }

    // Should be all ready to go
    return true;
  }

  /**
   * Checks if the user is from a mobile environment.
   *
   * @param ua The user agent
   * @param service A reference to the service instance
   *
   * @return Determination on whether the user is from a mobile environment
   */
  private boolean isMobileEnvironment(String ua, BWebService service)
  {
    BClientEnvironments envs = service.getClientEnvironments();

    if (envs != null)
    {
      // Use the mobile client environment's user agent pattern matching
      SlotCursor<Property> cursor = envs.getProperties();

      // Only the first mobile client environment slot is checked. Any further mobile environments
      // are ignored.
      if (cursor.next(BMobileClientEnvironment.class))
      {
        BMobileClientEnvironment env = (BMobileClientEnvironment)cursor.get();

        if (env.matchesUserAgentPattern(ua))
        {
          // User agent matches mobile device
          return true;
        }
      }
    }

    // No mobile environments match the HTTP user-agent header
    return false;
  }

  /**
   * Is the license installed valid for Web Launcher?
   *
   * @param service A reference to the service
   *
   * @return Is the license installed valid?
   */
  private boolean isLicensedForWebStart(BWebService service)
  {
    try
    {
      Feature feature = service.getLicenseFeature();

      // Both the "ui" and "ui.wb" flags must be true. Any exception while reading the feature
      // counts as unlicensed.
      return feature.getb("ui", false) && feature.getb("ui.wb", false);
    }
    catch (Exception ignored)
    {
      return false;
    }
  }

  /**
   * Should the JNLP link be added for a mobile environment?
   *
   * @return Determination on whether the link should be added.
   */
  private boolean shouldAddJnlpLinkForMobile()
  {
    // Use system property
    if (MOBILE_DOWNLOAD_LINK != null)
    {
      // Only the exact lowercase value "true" enables the link. The property is read once, when
      // the class loads.
      return "true".equals(MOBILE_DOWNLOAD_LINK);
    }

    // Default to false
    return false;
  }
  
  /**
   *  Creates the String for the SMA notice that appears on the login page.
   * @param lme Time of License Maintenance Expiration
   * @param ctx The passed in context
   * @return The String to display the users SMA status
   */
  private String getSMAExpirationNotice(Long lme, Context ctx)
  {
    String smaExpNotice = null;
    
    String className = "class=\"sma-callout\"";

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);

   
    // Get the notification options
    BSMANotificationSettings smaSettings = userService.getSMANotificationSettings();
    
    if(smaSettings.getEnabled() && lme != null)
    {
      // days from now until the maintenance expiration
      int noDaysUntilExpiry = BAbsTime.now().delta(BAbsTime.make(lme)).getDays();
      
      if(noDaysUntilExpiry <= 0)
      {
        smaExpNotice = lex.getHtmlSafeText("login.eula.smaExpired");
      }
      else
      {
        // reminder
        if(smaSettings.getExpirationReminder() >= noDaysUntilExpiry &&  smaSettings.getShowExpirationReminder() )
            {
              smaExpNotice = lex.getHtmlSafeText("login.eula.smaReminder", new Object[] {noDaysUntilExpiry});
            }
        // if both expiration reminder and expiration date are set, only show the reminder.
        else if(smaSettings.getShowExpirationDate())
        {
          // A placeholder goes through lexicon formatting first. The date is then HTML-encoded,
          // wrapped in a span, and swapped in, so the span markup is never passed through the
          // lexicon.
          smaExpNotice = lex.getHtmlSafeText("login.eula.smaExpirationDate", new Object[] {"{{INSERTDATEHERE}}"});
          String encodedDate = Encode.forHtml(BAbsTime.make(lme).toDateString(ctx));
          String smaDate = "<span class=\"sma-date\">" + encodedDate + "</span>";
          smaExpNotice = smaExpNotice.replace("{{INSERTDATEHERE}}", smaDate);
          // The date notice drops the callout class that the reminder and expired notices keep.
          className = "";
        }
      }
    }
    // A null or empty notice renders nothing at all, not even the line break or the div.
    return smaExpNotice != null && !smaExpNotice.equals("") ? 
      "<br><div id=\"sma\" " + className + ">" + smaExpNotice + "</div>" : "";
  }
  
  private static final BOrd loginTemplate = BOrd.make("module://web/com/tridium/web/rc/loginN4.vm");
  private static final BOrd logoTemplate = BOrd.make("module://web/com/tridium/web/rc/logoN4.vm");
  private static final BOrd loginCssTemplate = BOrd.make("module://web/com/tridium/web/rc/loginCssN4.vm");
  private static final BOrd eulaTemplate = BOrd.make("module://web/com/tridium/web/rc/eulaN4.vm");
  private static final BOrd preLoginTemplate = BOrd.make("module://web/com/tridium/web/rc/preLoginFormN4.vm");
  private static final BOrd ssoSectionTemplate = BOrd.make("module://web/com/tridium/web/rc/ssoForm.vm");
  private static final BOrd ssoButtonTemplate = BOrd.make("module://web/com/tridium/web/rc/ssoButton.vm");
  private static final BOrd resetMessageTemplate = 
    BOrd.make("module://web/com/tridium/web/rc/resetMessageN4.vm");
  private static final BOrd passwordExpirationTemplate = 
    BOrd.make("module://web/com/tridium/web/rc/passwordExpirationFormN4.vm");
  private static final BOrd networkPasswordExpirationTemplate = 
    BOrd.make("module://web/com/tridium/web/rc/networkPasswordExpirationFormN4.vm");
  private static final BOrd webstartTemplate = BOrd.make("module://web/com/tridium/web/rc/webstartN4.vm");
  private static final BOrd schemeSelectTemplate = BOrd.make("module://web/com/tridium/web/rc/schemeSelect.vm");

  private static final String LEX_WEB_REMEMBER = "sso.web.remember";
  private static final String LEX_WEB_REMEMBER_STATION = "sso.web.remember.stationOnly";
  private static final String LEX_WEB_REMEMBER_DOMAIN = "sso.web.remember.domain";
  private static final String LEX_WEB_EULA = "sso.web.eula.message";

  private static final String MOBILE_DOWNLOAD_LINK =
    AccessController.doPrivileged((PrivilegedAction<String>)()->
      System.getProperty("niagara.webstart.jnlp.mobileDownloadLink"));

  /**
   * This holds the "web" lexicon for the request currently being written and is reassigned at the
   * start of every write.
   */
  private Lexicon lex; // while within service method
}
