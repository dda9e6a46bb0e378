/*
 * Checks IdP metadata and collects every problem found into an EntityDescriptorValidationResult
 * instead of throwing. The String overload unmarshals the XML and hands the parsed
 * EntityDescriptor to the second overload. That overload records a fingerprint and the entity ID,
 * then runs three checks against the SAML 2.0 IdP role: a supported logout binding, HTTPS
 * endpoints, and certificates accepted by the given SAMLSupportGeneration. An exception from any
 * step is caught and becomes a single GENERIC message.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.core.SAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult.ValidationMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteSAMLEntityDescriptorValidator {
  private static final Logger log = LoggerFactory.getLogger(SiteSAMLEntityDescriptorValidator.class);

  private final EntityDescriptorMarshaller m_entityDescriptorMarshaller;

  @Autowired
  public SiteSAMLEntityDescriptorValidator(
      EntityDescriptorMarshaller entityDescriptorMarshaller
  ) {
    m_entityDescriptorMarshaller = entityDescriptorMarshaller;
  }

  public EntityDescriptorValidationResult computeEntityDescriptorValidationResult(String entityDescriptor, SAMLSupportGeneration gen) {
    try {
      EntityDescriptor descriptor = m_entityDescriptorMarshaller.fromXml(entityDescriptor);
      return computeEntityDescriptorValidationResult(descriptor, gen);
    } catch (Exception e) {
      log.warn("EntityDescriptor is not valid due to a general exception", e);
      EntityDescriptorValidationResult result = new EntityDescriptorValidationResult();
      result.addValidationMessage(new ValidationMessage(ValidationMessage.Kind.GENERIC, e.getMessage()));
      return result;
    }
  }

  public EntityDescriptorValidationResult computeEntityDescriptorValidationResult(
      EntityDescriptor descriptor,
      SAMLSupportGeneration gen
  ) {
    EntityDescriptorValidationResult result = new EntityDescriptorValidationResult();
    // The steps run in order and share one try, so an exception stops the remaining steps while
    // the result keeps what was set before it. For example, a throwing HTTPS check skips the key
    // check.
    try {
      result.setAuthenticatedBy(computeAuthenticatedBy(descriptor));
      result.setIdentityProviderEntityId(descriptor.getEntityID());

      IDPSSODescriptor idp = descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
      validateSingleLogout(result, idp);
      validateIDPSSOEndpointsAreSecure(result, idp);
      validateKeyDescriptor(result, idp, gen);
    } catch (Exception e) {
      log.warn("EntityDescriptor is not valid due to a general exception", e);
      result.addValidationMessage(new ValidationMessage(ValidationMessage.Kind.GENERIC, e.getMessage()));
    }
    return result;
  }

  private String computeAuthenticatedBy(EntityDescriptor descriptor) {
    IDPSSODescriptor idpssoDescriptor = descriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    SortedSet<String> components = new TreeSet<>();

    for (Endpoint e : idpssoDescriptor.getEndpoints(SingleSignOnService.DEFAULT_ELEMENT_NAME)) {
      components.add(e.getLocation());
    }
    components.add(descriptor.getEntityID());

    return DigestUtils.sha512Hex(components.stream().collect(Collectors.joining("")));
  }

  /**
   * Passes if at least one SingleLogoutService uses the POST or Redirect binding. Otherwise it
   * adds exactly one LOGOUT_NOT_SUPPORTED message.
   */
  private static void validateSingleLogout(EntityDescriptorValidationResult result, IDPSSODescriptor idp) {
    boolean supportsLogout = idp.getSingleLogoutServices().stream()
        .filter(input ->
            SAMLConstants.SAML2_POST_BINDING_URI.equals(input.getBinding())
                || SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(input.getBinding())
        ).findAny().isPresent();

    if (!supportsLogout) {
      String message = "IdP does not define a SingleLogoutService with a supported binding";
      log.warn(message);
      result.addValidationMessage(new ValidationMessage(ValidationMessage.Kind.LOGOUT_NOT_SUPPORTED, message));
    }
  }

  /**
   * Covers every endpoint of the role, not only SSO services, and compares the scheme
   * case-insensitively. A location that cannot be parsed as a URL throws, which the caller turns
   * into a GENERIC message.
   */
  private static void validateIDPSSOEndpointsAreSecure(EntityDescriptorValidationResult result, IDPSSODescriptor idpssoDescriptor) throws MalformedURLException {
    for (Endpoint e : idpssoDescriptor.getEndpoints()) {
      URL url = new URL(e.getLocation());
      if (!"https".equalsIgnoreCase(url.getProtocol())) {
        log.debug("EntityDescriptor has insecure endpoint: " + e.getLocation());
        result.addValidationMessage(new ValidationMessage(ValidationMessage.Kind.INSECURE_ENDPOINT, e.getLocation()));
      }
    }
  }

  /**
   * Checks every certificate in every KeyDescriptor. A rejected certificate adds a GENERIC message
   * and the loop continues, but a CertificateException thrown while extracting certificates leaves
   * this method and ends validation.
   */
  private static void validateKeyDescriptor(
      EntityDescriptorValidationResult result,
      IDPSSODescriptor idp,
      SAMLSupportGeneration gen
  ) throws CertificateException {
    for (KeyDescriptor keyDescriptor : idp.getKeyDescriptors()) {
      for (X509Certificate certificate : KeyInfoSupport.getCertificates(keyDescriptor.getKeyInfo())) {
        try {
          gen.checkCertificateAndPublicKey(certificate);
        } catch (CertificateException | KeyException e) {
          log.warn(e.getMessage(), e);
          result.addValidationMessage(new ValidationMessage(ValidationMessage.Kind.GENERIC, e.getMessage()));
        }
      }
    }
  }
}
