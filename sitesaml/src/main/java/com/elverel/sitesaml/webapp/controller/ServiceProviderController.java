package com.elverel.sitesaml.webapp.controller;

import com.vallalor.opensaml.SingleLogoutHandler;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;
import com.elverel.sitesaml.webapp.spring.SiteSAMLMetadataGenerator;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.core.xml.io.MarshallingException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for metadata and handshake functions.
 */
@Controller
public class ServiceProviderController {
    @Autowired
    private ISiteSAMLConfigurationService m_siteService;
    @Autowired
    private SiteSAMLMetadataGenerator m_metadataGenerator;

    @Autowired
    SingleLogoutHandler m_singleLogoutHandler;


    // Legacy metadata endpoint, with the site passed as a request parameter.
    @RequestMapping("/public/sp/metadata")
    @ResponseBody
    String getLocalMetadata_legacy(
        final @RequestParam("alias") UUID siteId, final HttpServletResponse response
    ) throws MarshallingException, IOException {
        // Each site's metadata is served by exactly one of the two metadata endpoints, chosen by
        // its generation. The other endpoint answers not found.
        final SiteSAMLConfiguration siteConfiguration = m_siteService.getById(siteId);
        if (siteConfiguration == null) {
            // An unknown site yields not found rather than an empty document.
            throw new ResourceNotFoundException("SAML is not configured");
        }
        // Only configurations using the legacy entity id are served by this endpoint.
        if (!m_siteService.getGeneration(siteConfiguration).isUsingLegacyEntityId()) {
            throw new ResourceNotFoundException("Legacy metadata endpoint not supported");
        }
        return getMetadata(siteConfiguration, response);
    }

    /**
     * Generates metadata for this SP (identified by site) that
     * needs to be configured / processed as a trusted SAML peer for any SAML interactions.
     */
    @RequestMapping("/public/sp/metadata/{alias}")
    @ResponseBody
    String getLocalMetadata(
        final @PathVariable("alias") UUID siteId, final HttpServletResponse response
    ) throws MarshallingException, IOException {
        final SiteSAMLConfiguration siteConfiguration = m_siteService.getById(siteId);
        if (siteConfiguration == null) {
            throw new ResourceNotFoundException("SAML is not configured");
        }
        // Configurations using the legacy entity id must use the legacy endpoint.
        if (m_siteService.getGeneration(siteConfiguration).isUsingLegacyEntityId()) {
            throw new ResourceNotFoundException("Non-legacy metadata endpoint not supported");
        }
        return getMetadata(siteConfiguration, response);
    }

    /**
     * Both metadata endpoints share these headers. The filename is the same for every site.
     */
    private String getMetadata(
        final SiteSAMLConfiguration siteConfiguration, final HttpServletResponse response
    ) throws MarshallingException, IOException {
        response.addHeader("Content-Disposition", "attachment; filename=\"saml_sp_metadata.xml\"");
        response.addHeader("Content-Type", "application/samlmetadata+xml");

        return m_metadataGenerator.generateMetadataAsString(siteConfiguration);
    }

    /**
     * Retrieves the certificate associated with this SP for the particular site.
     * Public keys must be pre-negotiated between SP and IdP so that the IdP
     * understands how to talk to this SP securely.
     */
    @RequestMapping("/public/sp/certificate")
    @ResponseBody
    byte[] getLocalCertificate(
        final @RequestParam("alias") UUID siteId, final HttpServletResponse response
    ) throws CertificateEncodingException {
        final SiteSAMLConfiguration siteConfiguration = m_siteService.getById(siteId);
        if (siteConfiguration == null) {
            throw new ResourceNotFoundException("SAML is not configured");
        }
        response.addHeader("Content-Disposition", "attachment; filename=\"saml_sp_certificate.cer\"");
        response.addHeader("Content-Type", "application/pkix-cert");

        // Returns the certificate's standard encoded form as the raw body of the .cer download.
        return siteConfiguration.getLocalSPCertificate().getEncoded();
    }

    /**
     * Matches /public/sp/SLO with any suffix, as well as one extra path segment. Any handler
     * failure becomes a bad request.
     */
    @RequestMapping({"/public/sp/SLO*", "/public/sp/SLO/*"})
    void logout(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            m_singleLogoutHandler.processMessage(request, response);
        } catch (Exception e) {
            throw new BadRequestException("Unable to handle logout request", e);
        }
    }
}
