/*
 * Builds SP metadata for a site and the public SP URLs under the configured external URL, and
 * recovers a site id from an incoming request or URL. Each site's generation decides whether URLs
 * carry the site id as an "alias" query parameter or as a trailing path segment. The getSiteId
 * methods read the id back from either form, and also accept a "siteId" parameter or a request
 * attribute.
 */
package com.elverel.sitesaml.webapp.spring;

import com.vallalor.opensaml.util.RoleDescriptorBuilder;
import com.vallalor.opensaml.util.SAMLUtils;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.controller.Constants;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Generates SP metadata and SP URLs for sites.
 */
@Component
public class SiteSAMLMetadataGenerator {
  /**
   * Matches a final path segment shaped 8-4-4-4-12 from lowercase hex digits and hyphens, anchored
   * at the end. For example, ".../public/sp/SSO/123e4567-e89b-12d3-a456-426614174000" yields the
   * id, while uppercase hex does not match.
   */
  private static final Pattern UUID_PATTERN = Pattern.compile("/([0-9a-f-]{8}-[0-9a-f-]{4}-[0-9a-f-]{4}-[0-9a-f-]{4}-[0-9a-f-]{12})$");

  private final String m_externalUrl;
  private final ISiteSAMLConfigurationService m_siteService;

  public SiteSAMLMetadataGenerator(SiteSAMLConfig config, ISiteSAMLConfigurationService siteService) {
    // Captured once at construction. Every generated URL is this string with a path appended
    // directly.
    m_externalUrl = config.getExternalUrl().toString();
    m_siteService = siteService;
  }

  public String generateMetadataAsString(SiteSAMLConfiguration siteConfiguration) throws MarshallingException {
    EntityDescriptor metadata = generateEntityDescriptor(siteConfiguration);
    return SAMLUtils.prettyPrint(metadata);
  }

  public EntityDescriptor generateEntityDescriptor(SiteSAMLConfiguration siteConfiguration) {
    EntityDescriptor descriptor = SAMLUtils.buildSAMLObject(EntityDescriptor.class);
    descriptor.setEntityID(getSPEntityIdForSite(siteConfiguration));
    // The metadata ID attribute is the site id string.
    descriptor.setID(siteConfiguration.getId().toString());

    SPSSODescriptor ssoDescriptor = buildSPSSODescriptor(siteConfiguration);
    descriptor.getRoleDescriptors().add(ssoDescriptor);
    return descriptor;
  }

  private SPSSODescriptor buildSPSSODescriptor(SiteSAMLConfiguration siteConfiguration) {
    RoleDescriptorBuilder<SPSSODescriptor> builder = new RoleDescriptorBuilder<>(SPSSODescriptor.class);
    builder.certificate(siteConfiguration.getLocalSPCertificate());

    String siteId = siteConfiguration.getId().toString();
    // Legacy sites get query-parameter URLs with an explicit POST binding. Other sites get
    // path-segment URLs with no binding argument passed to the builder.
    if (m_siteService.getGeneration(siteConfiguration).isUsingLegacyEndpoints()) {
      builder.endpoint(AssertionConsumerService.class, getServerUrl("/public/sp/SSO", siteId, true), SAMLConstants.SAML2_POST_BINDING_URI);
      builder.endpoint(SingleLogoutService.class, getServerUrl("/public/sp/SLO", siteId, true), SAMLConstants.SAML2_POST_BINDING_URI);
    } else {
      builder.endpoint(AssertionConsumerService.class, getServerUrl("/public/sp/SSO", siteId, false));
      builder.endpoint(SingleLogoutService.class, getServerUrl("/public/sp/SLO", siteId, false));
    }
    SPSSODescriptor spDescriptor = builder.build();
    // The metadata declares that this SP signs its AuthnRequests and wants assertions signed.
    spDescriptor.setAuthnRequestsSigned(true);
    spDescriptor.setWantAssertionsSigned(true);

    spDescriptor.getNameIDFormats().add(buildNameIDFormat(NameID.EMAIL));
    spDescriptor.getNameIDFormats().add(buildNameIDFormat(NameID.TRANSIENT));
    spDescriptor.getNameIDFormats().add(buildNameIDFormat(NameID.PERSISTENT));
    spDescriptor.getNameIDFormats().add(buildNameIDFormat(NameID.UNSPECIFIED));
    spDescriptor.getNameIDFormats().add(buildNameIDFormat(NameID.X509_SUBJECT));
    return spDescriptor;
  }

  private NameIDFormat buildNameIDFormat(String format) {
    NameIDFormat nameIDFormat = SAMLUtils.buildSAMLObject(NameIDFormat.class);
    nameIDFormat.setFormat(format);
    return nameIDFormat;
  }

  public String getSPEntityIdForSite(SiteSAMLConfiguration siteConfiguration) {
    boolean useQueryParameterFormat = m_siteService.getGeneration(siteConfiguration).isUsingLegacyEntityId();
    return getServerUrl("/public/sp/metadata", siteConfiguration.getId().toString(), useQueryParameterFormat);
  }

  public String getSPCertificateUrlForSite(String siteId) {
    // Always uses the query-parameter form, whatever the site generation.
    return getServerUrl("/public/sp/certificate", siteId, true);
  }

  public String getTestLoginUrl(String siteId) {
    // Appends with '&' because the query-parameter form already started the query string.
    return getServerUrl("/public/testLogin", siteId, true) + "&authSetting=SAML";
  }

  public String getSiteId(HttpServletRequest request) {
    // A site id set as a request attribute takes precedence over parameters and the path.
    String attribute = (String) request.getAttribute(Constants.SITE_ID_REQUEST_ATTRIBUTE_NAME);
    if (attribute != null) {
      return attribute;
    }

    // getRequestURI returns the path without the query string. The parameters come from the
    // servlet, which includes query parameters.
    return getSiteId(request.getRequestURI(), getParametersFromRequest(request));
  }

  public String getSiteId(String requestURL) {
    URL url;
    try {
      url = new URL(requestURL);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
    return getSiteId(url.getPath(), getParametersFromQueryString(url.getQuery()));
  }

  private static Map<String, String> getParametersFromRequest(HttpServletRequest request) {
    Map<String, String> result = new HashMap<>();
    Enumeration<String> parameterNames = request.getParameterNames();

    while (parameterNames.hasMoreElements()) {
      String key = parameterNames.nextElement();
      // For a key with several values, getParameter returns the first one.
      result.put(key, request.getParameter(key));
    }

    return result;
  }

  private static Map<String, String> getParametersFromQueryString(String query) {
    if (query == null) {
      return Collections.emptyMap();
    }

    Map<String, String> result = new HashMap<>();
    // putIfAbsent keeps the first value of a repeated key. An empty query string yields one entry
    // with key "" and a null value.
    for (String pair : query.split("&")) {
      String[] keyValue = pair.split("=", 2);
      String key = urlDecode(keyValue[0]);
      // A parameter without '=' has no value.
      String value = keyValue.length > 1 ? urlDecode(keyValue[1]) : null;
      result.putIfAbsent(key, value);
    }
    return result;
  }

  private String getSiteId(String path, Map<String, String> parameters) {
    // Precedence is "alias", then "siteId", then a trailing UUID path segment. Blank parameter
    // values are skipped by hasText, and null means no site id was found.
    String entityQueryParam = parameters.get("alias");
    if (StringUtils.hasText(entityQueryParam)) {
      return entityQueryParam;
    }

    String siteIdQueryParam = parameters.get("siteId");
    if (StringUtils.hasText(siteIdQueryParam)) {
      return siteIdQueryParam;
    }

    Matcher matcher = UUID_PATTERN.matcher(path);
    if (matcher.find()) {
      return matcher.group(1);
    }

    return null;
  }

  /**
   * Example: path "/public/sp/SSO" and site "abc" give "<external>/public/sp/SSO?alias=abc" in the
   * query form, or "<external>/public/sp/SSO/abc" in the path form. The site id is form-encoded in
   * both forms.
   */
  private String getServerUrl(String path, String siteId, boolean useQueryParameterFormat) {
    StringBuilder sb = new StringBuilder(m_externalUrl);
    sb.append(path);
    if (useQueryParameterFormat) {
      sb.append('?');
      sb.append(urlEncode("alias"));
      sb.append('=');
    } else {
      sb.append('/');
    }
    sb.append(urlEncode(siteId));
    return sb.toString();
  }

  private static String urlEncode(String s) {
    try {
      // Uses form encoding, so a space becomes '+' and '/' becomes "%2F".
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static String urlDecode(String s) {
    if (s == null) {
      return null;
    }
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
