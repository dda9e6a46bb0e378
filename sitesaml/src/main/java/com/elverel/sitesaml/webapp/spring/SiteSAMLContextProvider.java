/*
 * Builds a SAMLPairing for each request handled by the local service provider. It takes the site
 * ID from the request through the metadata generator, tags the logging MDC with it, and loads the
 * site's configuration. It then generates the local SP metadata on the fly and pairs it with the
 * stored remote IdP descriptor, the SP certificate and key, and algorithm customization from the
 * site's generation. Sites on the legacy entity-ID scheme also get a set of accepted audience
 * variants. A missing site, a missing IdP descriptor, or an unreadable site ID is reported as
 * BadRequestException.
 */
package com.elverel.sitesaml.webapp.spring;

import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.ValidAudiencesCustomization;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;
import com.elverel.sitesaml.webapp.util.SiteSAMLUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class to handle constructing SAMLPairing from sitesaml configuration
 */
@Component("contextProviderForLocalSP")
@Primary
public class SiteSAMLContextProvider implements SAMLPairingMapper {
    private static final Logger log = LoggerFactory.getLogger(SiteSAMLContextProvider.class);

    @Autowired
    private ISiteSAMLConfigurationService m_siteService;
    @Autowired
    private SiteSAMLMetadataGenerator m_metadataGenerator;

    @Override
    public SAMLPairing apply(HttpServletRequest httpRequest, String localEntityIdHint, String remoteEntityIdHint) {
        final UUID siteId = getSiteIdOrThrow(httpRequest);
        // The site ID goes into the thread's MDC before any lookup, so log lines from the rest of
        // this request, including failures below, carry it.
        MDC.put(AdminLogger.MDC_KEY_SITE_ID, siteId.toString());

        // getById may persist a freshly computed validation result as a side effect.
        SiteSAMLConfiguration siteConfiguration = m_siteService.getById(siteId);
        if (siteConfiguration == null) {
            throw new BadRequestException("Site is not configured");
        }
        
        EntityDescriptor remoteIdPEntityDescriptor = siteConfiguration.getRemoteIdPEntityDescriptor();
        if (remoteIdPEntityDescriptor == null) {
            throw new BadRequestException("Remote IdP entity descriptor is not configured");
        }
        
        // Construct the entityDescriptor dynamically and use it to get the spSSODescriptor and entityID.
        EntityDescriptor localSPEntityDescriptor = m_metadataGenerator.generateEntityDescriptor(siteConfiguration);
        String localEntityId = localSPEntityDescriptor.getEntityID();

        // The credential pairs the stored certificate with its private key; this is the SP's
        // signing and decryption identity for the pairing.
        BasicX509Credential localSPCredential = CredentialSupport.getSimpleCredential(
            siteConfiguration.getLocalSPCertificate(),
            siteConfiguration.getLocalSPPrivateKey()
        );

        // Both role descriptors are selected by the SAML 2.0 protocol namespace, and the algorithm
        // customization comes from the site's effective generation.
        SAMLPairing.SAMLPairingBuilder builder = SAMLPairing.builder()
                .localEntityId(localEntityId)
                .localPrivateCredentials(Collections.singleton(localSPCredential))
                .localRoleDescriptor(localSPEntityDescriptor.getSPSSODescriptor(SAMLConstants.SAML20P_NS))
                .remoteEntityId(remoteIdPEntityDescriptor.getEntityID())
                .remoteRoleDescriptor(remoteIdPEntityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS))
                .customization(SiteSAMLUtils.getWhitelistBlacklistConfiguration(m_siteService.getGeneration(siteConfiguration)));

        // Legacy sites get an extra customization on top of the algorithm one; other sites accept
        // only the generated entity ID.
        if (m_siteService.getGeneration(siteConfiguration).isUsingLegacyEntityId()) {
            customizeForLegacyEntityId(builder, localEntityId);
        }

        return builder.build();
    }
    
    private static void customizeForLegacyEntityId(SAMLPairing.SAMLPairingBuilder builder, String legacyEntityId) {
        UriComponentsBuilder original;
        try {
            // fromHttpUrl rejects values that are not http or https URLs with
            // IllegalArgumentException, which is handled below.
            original = UriComponentsBuilder.fromHttpUrl(legacyEntityId);
        } catch (IllegalArgumentException e) {
            // The entity ID isn't an HTTP URL, so skip the customization.
            log.warn("Unable to customize SAMLPairing for legacy entity ID", e);
            return;
        }
        
        // Each variant starts from cloneBuilder, so later replacements don't alter the builders
        // already derived.
        UriComponentsBuilder sansQuery = original.cloneBuilder()
                .replaceQuery(null)
                .fragment(null);
        UriComponentsBuilder rootPath = sansQuery.cloneBuilder()
                .replacePath("/");
        UriComponentsBuilder sansPath = sansQuery.cloneBuilder()
                .replacePath(null);
        
        ValidAudiencesCustomization customization = new ValidAudiencesCustomization(new HashSet<>(Arrays.asList(
                legacyEntityId,
                sansQuery.toUriString(),
                rootPath.toUriString(),
                sansPath.toUriString())));
        
        log.debug("Adding customization {} for legacy entity ID {}", customization, legacyEntityId);
        builder.customization(customization);
    }

    /**
     * A null site ID makes UUID.fromString throw NullPointerException, and malformed text throws
     * IllegalArgumentException. Both become BadRequestException with different messages.
     */
    private UUID getSiteIdOrThrow(HttpServletRequest request) {
        try {
            return UUID.fromString(m_metadataGenerator.getSiteId(request));
        } catch (NullPointerException e) {
            throw new BadRequestException("Unable to extract siteId from request");
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Unable to parse siteId extracted from request");
        }
    }
}
