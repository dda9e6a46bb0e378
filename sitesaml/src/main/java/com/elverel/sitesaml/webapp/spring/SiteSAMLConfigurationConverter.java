/*
 * Builds the shared-model SiteConfiguration for one site from its stored SAML configuration. The
 * SP side comes from metadata freshly generated by SiteSAMLMetadataGenerator: the entity id and
 * the default assertion consumer location. The same generator supplies the SP certificate and
 * test-login URLs, keyed by the site id string. The IdP side is the HTTP-POST single sign-on URL
 * and the certificates, read from the stored remote IdP EntityDescriptor, and it is null or empty
 * when that descriptor is absent. The remaining fields are copied directly from the stored
 * configuration.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.model.SiteConfiguration;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides functionality to turn storage-model representations of SiteSAMLConfiguration
 * objects into their equivalents in the shared model
 */
@Component
public class SiteSAMLConfigurationConverter {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final SiteSAMLMetadataGenerator m_metadataGenerator;

    @Autowired
    public SiteSAMLConfigurationConverter(SiteSAMLMetadataGenerator metadataGenerator) {
        m_metadataGenerator = metadataGenerator;
    }

    /**
     * Requires a non-null site id, and generated metadata that contains a SAML 2.0 SP SSO
     * descriptor with a default assertion consumer service; otherwise the dereferences below fail.
     */
    public SiteConfiguration convertToSharedModel(SiteSAMLConfiguration idpConfig) {
        EntityDescriptor entity = m_metadataGenerator.generateEntityDescriptor(idpConfig);
        SPSSODescriptor spsso = entity.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        AssertionConsumerService acs = spsso.getDefaultAssertionConsumerService();
        String siteIdString = idpConfig.getId().toString();

        EntityDescriptor entityDescriptor = idpConfig.getRemoteIdPEntityDescriptor();

        // Without stored IdP metadata, or without an IdP SSO descriptor in it, the certificate list
        // is empty rather than null.
        List<String> idpCertificates = entityDescriptor == null ? Collections.emptyList() : getKeyDescriptors(entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS));

        return new SiteConfiguration(entity.getEntityID(), acs.getLocation(),
                m_metadataGenerator.getSPCertificateUrlForSite(siteIdString),
                m_metadataGenerator.getTestLoginUrl(siteIdString),
                getDefaultSingleSignOnURL(idpConfig),
                idpConfig.isEnabled(), idpConfig.getAttributeMapping(),
                idpConfig.getEntityDescriptorValidationResult(),
                idpConfig.getAuthenticationDomainId(),
                idpConfig.getAuthenticationTypeForEmbedded(),
                idpConfig.isAllowEmbeddedAuthentication(),
                idpCertificates);
    }

    /**
     * Returns the location of the first single sign-on service that uses the HTTP-POST binding.
     * For example, services [Redirect at A, POST at B, POST at C] yield B. The result is null when
     * there is no stored IdP metadata or no POST service.
     */
    private String getDefaultSingleSignOnURL(SiteSAMLConfiguration idpConfig) {
        if (idpConfig.getRemoteIdPEntityDescriptor() == null) {
            return null;
        }
        try {
            EntityDescriptor entityDescriptor = idpConfig.getRemoteIdPEntityDescriptor();
            // If the metadata has no SAML 2.0 IdP SSO descriptor, the call on the next line throws
            // a NullPointerException, which the catch below logs before the method returns null.
            IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
            List<SingleSignOnService> ssoServiceList = idpDescriptor.getSingleSignOnServices();
            for (SingleSignOnService service : ssoServiceList) {
                // A service without a binding is skipped, and the search goes on.
                if (SAMLConstants.SAML2_POST_BINDING_URI.equals(service.getBinding())) {
                    return service.getLocation();
                }
            }
        } catch (NullPointerException e) {
            log.info("NullPointerException when attempting to read SSO Service URL", e);
        }
        return null;
    }

    /**
     * Collects every certificate from every KeyDescriptor as Base64 of its DER encoding, without
     * PEM headers, whatever the key's use. For example, two descriptors, one without KeyInfo and
     * one holding a single certificate, give a list of one string.
     */
    private List<String> getKeyDescriptors(IDPSSODescriptor idpssoDescriptor) {
        if (idpssoDescriptor == null) {
            return Collections.emptyList();
        }
        List<KeyDescriptor> keyDescriptors = idpssoDescriptor.getKeyDescriptors();
        if (keyDescriptors == null || keyDescriptors.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> certificateStrings = new ArrayList<String>();
        for (KeyDescriptor keyDescriptor : keyDescriptors) {
            KeyInfo keyInfo = keyDescriptor.getKeyInfo();
            if (keyInfo == null) {
                continue;
            }
            try {
                // A CertificateException on one descriptor is logged and skipped, so certificates
                // already collected, and those from later descriptors, are still returned.
                List<X509Certificate> certificates = KeyInfoSupport.getCertificates(keyInfo);
                for (X509Certificate cert : certificates) {
                    String cer = Base64.getEncoder().encodeToString(cert.getEncoded());
                    certificateStrings.add(cer);
                }
            } catch (CertificateException e) {
                log.error("Unable to get certificates from the KeyInfo element of the stored Idp metadata", e);
            }
        }
        return certificateStrings;
    }
}
