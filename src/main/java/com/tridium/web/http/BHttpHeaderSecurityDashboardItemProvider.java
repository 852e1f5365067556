/*
 * Reports the web service's HTTP security-header settings as security dashboard items.
 * setSecurityDashboardItemsSource must run first: it stores the service and creates the builder
 * that every other method uses. getSecurityDashboardItems returns a single warning when the header
 * providers are switched off as a whole. Otherwise it lists which of the four standard headers are
 * disabled, then checks the value of each enabled one and adds an info item for each generic
 * header. Most header values are obtained by letting a provider write into a stub response and
 * reading the header back.
 */
package com.tridium.web.http;

import com.tridium.web.stub.StubHttpServletRequest;
import com.tridium.web.stub.StubHttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardItemProvider;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.baja.web.http.BCspHeaderProvider;
import javax.baja.web.http.BGenericHttpHeaderProvider;
import javax.baja.web.http.BHttpHeaderProviders;
import javax.baja.web.http.BXContentTypeOptionsHeaderProvider;
import javax.baja.web.http.BXFrameOptionsHeaderProvider;
import javax.baja.web.http.BXXssProtectionHeaderProvider;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares the type as an agent on web:WebService, the same type that
 * setSecurityDashboardItemsSource casts its source to.
 */
@NiagaraType(agent = @AgentOn(types = "web:WebService"))
public class BHttpHeaderSecurityDashboardItemProvider extends BObject implements BISecurityDashboardItemProvider, BIAgent {
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpHeaderSecurityDashboardItemProvider.class);

  /**
   * Null until setSecurityDashboardItemsSource runs; getSecurityDashboardItems dereferences it at
   * once.
   */
  private BWebService service;
  /**
   * Created alongside service, with this provider as its owner.
   */
  private SecurityDashboardItemBuilder builder;

  /**
   * Keys handed to the builder as summary and description text; SOME_DISABLED_HEADER_SUMMARY and
   * the per-header summaries also receive arguments such as a header list or value.
   */
  private static final String ALL_ENABLED_HEADER_SUMMARY              = "securityDashboard.httpHeaders.enabled.summary";
  private static final String SOME_DISABLED_HEADER_SUMMARY            = "securityDashboard.httpHeaders.someDisabled.summary";
  private static final String ALL_DISABLED_HEADER_SUMMARY             = "securityDashboard.httpHeaders.allDisabled.summary";
  private static final String HEADER_DESCRIPTION                      = "securityDashboard.httpHeaders.description";
  private static final String CSP_HEADER_SUMMARY                      = "securityDashboard.httpHeaders.csp.summary";
  private static final String CSP_HEADER_DESCRIPTION                  = "securityDashboard.httpHeaders.csp.description";
  private static final String CSP_HEADER_DIRECTIVE_SUMMARY            = "securityDashboard.httpHeaders.cspDirective.summary";
  private static final String CSP_HEADER_DIRECTIVE_DESCRIPTION        = "securityDashboard.httpHeaders.cspDirective.description";
  private static final String X_CONTENT_TYPE_OPTIONS_SUMMARY          = "securityDashboard.httpHeaders.xContentTypeOptions.summary";
  private static final String X_CONTENT_TYPE_OPTIONS_DESCRIPTION      = "securityDashboard.httpHeaders.xContentTypeOptions.description";
  private static final String X_FRAME_OPTIONS_SUMMARY                 = "securityDashboard.xFrameOptions.summary";
  private static final String X_FRAME_OPTIONS_DESCRIPTION             = "securityDashboard.xFrameOptions.description";
  private static final String X_XSS_PROTECTION_SUMMARY                = "securityDashboard.httpHeaders.xXssProtection.summary";
  private static final String X_XSS_PROTECTION_DESCRIPTION            = "securityDashboard.httpHeaders.xXssProtection.description";
  private static final String GENERIC_SUMMARY                         = "securityDashboard.httpHeaders.generic.summary";
  private static final String GENERIC_DESCRIPTION                     = "securityDashboard.httpHeaders.generic.description";

  @Override
  public void setSecurityDashboardItemsSource(BIObject object) {
    // Throws ClassCastException if the source is not a BWebService.
    service = (BWebService) object;
    builder = new SecurityDashboardItemBuilder(this);
  }

  @Override
  public int getSecurityDashboardItemsVersion() {
    return 1;
  }

  @Override
  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx) {
    List<SecurityDashboardItem> items = new ArrayList<>();

    BHttpHeaderProviders providers = service.getHttpHeaderProviders();
    // A disabled container skips every per-header check, so the result is exactly one warning.
    if (!providers.getEnabled()) {
      items.add(builder.makeWarning(ALL_DISABLED_HEADER_SUMMARY, HEADER_DESCRIPTION));
    } else {
      items.addAll(getHeadersEnabledItems(providers));
      items.addAll(getHeaderContentsItems(providers));
    }

    return items;
  }

  private List<SecurityDashboardItem> getHeadersEnabledItems(BHttpHeaderProviders headers) {
    List<SecurityDashboardItem> items = new ArrayList<>();

    List<String> disabledHeaders = new ArrayList<>();
    // The order of these checks fixes the order of the joined summary: with CSP and
    // X-Frame-Options disabled it reads "Content-Security-Policy, X-Frame-Options".
    if (!headers.getContentSecurityPolicy().getEnabled()) disabledHeaders.add("Content-Security-Policy");
    if (!headers.getXContentTypeOptions().getEnabled()) disabledHeaders.add("X-Content-Type-Options");
    if (!headers.getXFrameOptions().getEnabled()) disabledHeaders.add("X-Frame-Options");
    if (!headers.getXXssProtection().getEnabled()) disabledHeaders.add("X-XSS-Protection");

    // All four enabled gives one OK item; otherwise one warning names them all.
    if (disabledHeaders.isEmpty()) {
      items.add(builder.makeOk(ALL_ENABLED_HEADER_SUMMARY, HEADER_DESCRIPTION));
    } else {
      items.add(
        builder.makeWarning()
            .withSummary(SOME_DISABLED_HEADER_SUMMARY, String.join(", ", disabledHeaders))
            .withDescription(HEADER_DESCRIPTION)
      );
    }

    return items;
  }

  private List<SecurityDashboardItem> getHeaderContentsItems(BHttpHeaderProviders headers) {
    List<SecurityDashboardItem> items = new ArrayList<>();

    // One stub request and response pair serves three providers: each writes its header into the
    // same response, and only its own header name is read back. X-Frame-Options needs neither,
    // because its enum setting is read directly.
    HttpServletRequest  req  = new StubHttpServletRequest();
    HttpServletResponse resp = new StubHttpServletResponse();

    addCspItem(items, req, resp, headers.getContentSecurityPolicy());
    addXContentTypeOptionsItem(items, req, resp, headers.getXContentTypeOptions());
    addXFrameOptionsItem(items, headers.getXFrameOptions());
    addXXssProtectionItem(items, req, resp, headers.getXXssProtection());
    addGenericItems(items, headers);

    return items;
  }

  private void addCspItem(
    List<SecurityDashboardItem> items,
    HttpServletRequest req,
    HttpServletResponse resp,
    BCspHeaderProvider provider
  ) {
    if (provider.getEnabled()) {
      // The info item shows the full policy text as the provider assembles it.
      provider.applyHeaders(req, resp);

      items.add(
        builder.makeInfo()
            .withSummary(CSP_HEADER_SUMMARY, resp.getHeader("Content-Security-Policy"))
            .withDescription(CSP_HEADER_DESCRIPTION)
      );

      // Each directive property is stringified and passed to isInsecureDirective, giving one
      // warning per matching directive; a value such as "'self' *" is not equal to "*" and raises
      // none.
      for (Property prop : BCspHeaderProvider.getDirectiveProperties()) {
        String directive = provider.get(prop).toString();
        if (isInsecureDirective(prop, directive)) {
          items.add(builder.makeWarning().withSummary(CSP_HEADER_DIRECTIVE_SUMMARY, directive).withDescription(CSP_HEADER_DIRECTIVE_DESCRIPTION));
        }
      }
    }
  }

  private void addXContentTypeOptionsItem(
    List<SecurityDashboardItem> items,
    HttpServletRequest req,
    HttpServletResponse resp,
    BXContentTypeOptionsHeaderProvider provider
  ) {
    if (provider.getEnabled()) {
      provider.applyHeaders(req, resp);
      String header = resp.getHeader("X-Content-Type-Options");
      // The comparison ignores case, so "NoSniff" is OK; any other value, or null when no header
      // was set, gives a warning.
      items.add(
          builder.make(okIfSecure("nosniff".equalsIgnoreCase(header)))
              .withSummary(X_CONTENT_TYPE_OPTIONS_SUMMARY, header)
              .withDescription(X_CONTENT_TYPE_OPTIONS_DESCRIPTION)
      );
    }
  }

  private void addXFrameOptionsItem(List<SecurityDashboardItem> items, BXFrameOptionsHeaderProvider provider) {
    if (provider.getEnabled()) {
      BXFrameOptionsEnum options = provider.getXFrameOptions();
      // Only the value any warns; every other option yields OK. The enum itself is passed as the
      // summary argument.
      items.add(
        builder.make(okIfSecure(!options.equals(BXFrameOptionsEnum.any)))
          .withSummary(X_FRAME_OPTIONS_SUMMARY, options)
          .withDescription(X_FRAME_OPTIONS_DESCRIPTION)
      );
    }
  }

  private void addXXssProtectionItem(
      List<SecurityDashboardItem> items,
      HttpServletRequest req,
      HttpServletResponse resp,
      BXXssProtectionHeaderProvider provider
  ) {
    if (provider.getEnabled()) {
      provider.applyHeaders(req, resp);
      String header = resp.getHeader("X-XSS-Protection");
      // Only "1; mode=block", ignoring case, is OK; "1;mode=block" without the space, or "0",
      // gives a warning.
      items.add(
          builder.make(okIfSecure("1; mode=block".equalsIgnoreCase(header)))
              .withSummary(X_XSS_PROTECTION_SUMMARY, header)
              .withDescription(X_XSS_PROTECTION_DESCRIPTION)
      );
    }
  }

  private void addGenericItems(List<SecurityDashboardItem> items, BHttpHeaderProviders headers) {
    // Only dynamic children are scanned. Each one that is a generic provider yields an info item
    // with its header name and value, and its enabled flag is not consulted.
    for (Property prop : headers.getDynamicPropertiesArray()) {
      BValue child = headers.get(prop);
      if (child instanceof BGenericHttpHeaderProvider) {
        BGenericHttpHeaderProvider genericProvider = (BGenericHttpHeaderProvider) child;
        items.add(
          builder.makeInfo()
            .withSummary(GENERIC_SUMMARY, genericProvider.getHeaderName(), genericProvider.getHeaderValue())
            .withDescription(GENERIC_DESCRIPTION)
        );
      }
    }
  }

  /**
   * Maps a check result to the status that builder.make attaches to the item.
   */
  private static BSecurityItemStatus okIfSecure(boolean secure) {
    return secure ? BSecurityItemStatus.securityStatusOK : BSecurityItemStatus.securityStatusWarning;
  }

  // Only a bare wildcard directive value is treated as insecure
  private static boolean isInsecureDirective(Property prop, String value) {
    return "*".equals(value);
  }
}
