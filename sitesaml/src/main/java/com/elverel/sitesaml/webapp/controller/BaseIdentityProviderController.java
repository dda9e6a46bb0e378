package com.elverel.sitesaml.webapp.controller;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.NameID;
import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.ResponseSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.SAMLUserDetails;
import com.vallalor.opensaml.SingleLogoutHandler;
import com.vallalor.opensaml.util.SAMLUtils;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContext;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextFilter;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.exception.SiteSAMLAuthenticationException;
import com.elverel.sitesaml.webapp.service.IUserConfigurationService;
import com.elverel.sitesaml.webapp.telemetry.SiteSAMLAuthenticationSuccessEvent;

import java.text.MessageFormat;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller which issues SAML Assertions.
 */
public abstract class BaseIdentityProviderController {
    private static final Logger log = LoggerFactory.getLogger(BaseIdentityProviderController.class);
    private static final Logger ADMIN_LOG = LoggerFactory.getLogger(AdminLogger.class);

    @Autowired
    @Qualifier("contextProviderForLocalIdP")
    private SAMLPairingMapper m_contextProvider;
    @Autowired
    private ResponseSender m_identityProviderProfile;
    @Autowired
    private SingleLogoutHandler m_singleLogoutHandler;
    @Autowired
    private SiteSAMLConfig m_config;
    @Autowired
    private IUserConfigurationService m_userConfigurationService;
    @Autowired
    private ApplicationEventPublisher m_eventPublisher;
    @Autowired
    private Clock m_clock;

    /**
     * Returns the target site id, if present.
     *
     * @param request HTTP Servlet Request
     * @return Target site Id. Could be null.
     */
    protected UUID getTargetSiteId(final HttpServletRequest request) {
        // Callers must handle a null site, as login does.
        return SiteSAMLAuthenticationContextFilter.maybeGetContext(request).getSiteId();
    }

    /*
     * Serves the signed metadata of the local IdP as a file download.
     */
    @RequestMapping(
        value = "/public/idp/metadata",
        produces = "application/samlmetadata+xml"
    )
    @ResponseBody
    public String identityProviderMetadataEndpoint(
        final @RequestParam(value = "entityId", required = false) String entityId,
        final HttpServletResponse response
    ) throws MarshallingException, UnmarshallingException {
        // Only the local half of the pairing is read below, so no request or remote entity is
        // passed. The optional entityId parameter selects the pairing.
        SAMLPairing localIdpPairing = m_contextProvider.apply(null, entityId, null);
        // Each run of non-word characters becomes one underscore, which keeps the entity ID usable
        // inside the quoted filename. For example, "urn:idp:site/1" gives "urn_idp_site_1.xml".
        String fileName = localIdpPairing.getLocalEntityId().replaceAll("\\W+", "_") + ".xml";
        response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        EntityDescriptor entityDescriptor = SAMLUtils.buildSAMLObject(EntityDescriptor.class);
        entityDescriptor.setEntityID(localIdpPairing.getLocalEntityId());
        // The role descriptor is cloned into a new document so that attaching and signing it here
        // leaves the pairing's own descriptor untouched.
        RoleDescriptor clonedLocalRoleDescriptor = XMLObjectSupport
            .cloneXMLObject(
                localIdpPairing.getLocalRoleDescriptor(),
                XMLObjectSupport.CloneOutputOption.RootDOMInNewDocument
            );
        entityDescriptor.getRoleDescriptors().add(clonedLocalRoleDescriptor);

        // Signing has to come after every child is added, because any later change to the
        // descriptor would break the signature; for the same reason it is written out without re-indenting.
        SAMLUtils.sign(
            entityDescriptor,
            SAMLUtils.getSingleton(localIdpPairing.getLocalPrivateCredentials(), null, null)
        );
        return SerializeSupport.nodeToString(entityDescriptor.getDOM());
    }

    /**
     * Authenticates an already logged in user and sends a SAML Response to the relying party.
     *
     * @param userDetails granted Authority
     * @param response HTTP servlet response
     */
    @PreAuthorize("isFullyAuthenticated()")
    @RequestMapping("/public/idp/SSO")
    public void login(
        final @AuthenticationPrincipal SiteSAMLUserDetails userDetails,
        final @RequestHeader(value = "User-Agent", defaultValue = "") String userAgent,
        final SiteSAMLAuthenticationContext authenticationContext,
        final HttpServletRequest request,
        final HttpServletResponse response,
        final HttpSession session
    ) {
        //Create a SAML response to go back to service provider.
        Assert.notNull(userDetails, "userDetails may not be null");
        // This runs before anything is built or sent, so a required re-login throws before any
        // response is written.
        verifyUserDetails(userDetails, authenticationContext);

        UUID targetSiteId = getTargetSiteId(request);
        if (targetSiteId != null) {
            log.debug("Using targetSiteId {}", targetSiteId);
            // The site is set only for this response and cleared again once it has been sent.
            userDetails.setTargetSiteId(targetSiteId);
        }
        log.debug("Sending SAML Response after authenticating the session");
        // 1. Determine where to send the response to
        // 2. Send the response
        Optional<AuthnRequestContext> authnRequestContext = Optional
            .ofNullable(authenticationContext.getAuthnRequestContext());
        // With an AuthnRequest, the response goes to its issuer. For IdP-initiated SSO, the
        // default pairing for this request supplies the peer.
        String chosenEntityId = authnRequestContext
            .map(AbstractMessageContext::getRemoteEntityId)
            .orElseGet(() -> {
                SAMLPairing defaultPairing = m_contextProvider.apply(request, null, null);
                return defaultPairing.getRemoteEntityId();
            });
        // Subclasses may pick a different peer than the one chosen above.
        String confirmedPeerEntityId = confirmPeerEntityId(chosenEntityId, userDetails, request);
        SAMLUserDetails samlUser = toSAML(userDetails, session);
        ResponseContext.ResponseContextBuilder builder;
        if (authnRequestContext.isPresent()) {
            builder = ResponseContext.successful(authnRequestContext.get(), samlUser);
        } else {
            // IdP-initiated SSO
            builder = ResponseContext.idpInitiated(samlUser);
        }
        // set remoteEntityIdOverride
        builder.remoteEntityId(confirmedPeerEntityId);

        // If remoteEntityIdOverride doesn't match the SAML Request, then don't send inResponseTo
        if (!Objects.equals(confirmedPeerEntityId, chosenEntityId)) {
            log.info(
                "Changing the entity to which the Response will be sent from {} to {}",
                chosenEntityId,
                confirmedPeerEntityId
            );
            // The response no longer answers a request from the new peer. Keeping InResponseTo
            // would tie it to another entity's request.
            builder.inResponseTo(null);
        }

        try {
            m_identityProviderProfile.sendResponse(request, response, builder.build());
            // The success event is published only after sendResponse returns without throwing.
            m_eventPublisher.publishEvent(
                new SiteSAMLAuthenticationSuccessEvent(this, userDetails, confirmedPeerEntityId, userAgent)
            );
        } finally {
            // Reset, even on failure, so that later requests using the same principal do not carry this site.
            userDetails.setTargetSiteId(null);
        }
        log.info("Sent SAML Response message");
    }

    /**
     * Determines the true entity to which the SAML Response should be sent.
     * By default the chosen entity is kept; subclasses may override this.
     *
     * @param samlRequestEntity entity ID taken from the SAML Request, or the
     *        default remote entity ID if there was no request
     * @param userDetails details of the authenticated user
     * @param request Original Request - used for things like site ID if present
     * @return The correct entity ID to which the SAML Response should be sent.
     */
    protected String confirmPeerEntityId(
        final String samlRequestEntity,
        final SiteSAMLUserDetails userDetails,
        final HttpServletRequest request
    ) {
        return samlRequestEntity;
    }

    @RequestMapping("/public/idp/SLO")
    public void logout(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            m_singleLogoutHandler.processMessage(request, response);
        } catch (Exception e) {
            // Any failure from the logout handler reaches the client as a bad request.
            throw new BadRequestException("Unable to handle logout request", e);
        }
    }

    private static final String NAMEID_FORMAT_UNSPECIFIED =
        "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

    /**
     * The session index is random for every response. sessionNotOnOrAfter is now plus the session
     * idle timeout, so an interval of 1800 gives 30 minutes. The MFA context class is asserted
     * only when the user's MFA succeeded.
     */
    private SAMLUserDetails toSAML(final SiteSAMLUserDetails details, final HttpSession session) {
        return SAMLUserDetails.builder()
            .attributes(details.getTableauAttributes())
            .authnContextClassRef(details.isSupportUserMfaSuccess() ? m_config.getMfaAuthnContextClassRef() : null)
            .authnInstant(details.getAuthenticationInstant())
            .nameID(NameID.builder()
                .value(details.getUserName())
                .format(NAMEID_FORMAT_UNSPECIFIED)
                .build())
            .sessionIndex(UUID.randomUUID().toString())
            .sessionNotOnOrAfter(m_clock.instant().plusSeconds(session.getMaxInactiveInterval()))
            .build();
    }

    /*
     *  Verifies user authentication type and listed site id vs the desired authentication type and site id.
     *
     *  Throws exception if login is required to proceed.
     *
     *  Note: a null siteId implies the user has not specified a specific destination site.
     */
    private void verifyUserDetails(
        final SiteSAMLUserDetails userDetails,
        final SiteSAMLAuthenticationContext authenticationContext
    ) {
        // With no context or no target site, no site-specific login method applies, so the current
        // login is accepted.
        if (authenticationContext == null) {
            return;
        }
        if (authenticationContext.getSiteId() == null) {
            return;
        }

        UserConfiguration.AuthenticationType authenticatedType = userDetails.getAuthenticationType();

        UserConfiguration.AuthenticationType requiredType =
                m_userConfigurationService.getUserLoginMethodForSite(
                        userDetails.getUsername(),
                        authenticationContext.getSiteId());

        Optional<UserConfiguration.AuthenticationType> maybeRequestedType =
                Optional.ofNullable(authenticationContext.getAuthSetting());


        // A mismatch between the requested and the required type is only logged. The decision
        // below uses the required type alone.
        if (maybeRequestedType.isPresent() && maybeRequestedType.get() != requiredType) {
            final String userUnauthorizedMsg = MessageFormat.format(
                "{0} Authorization failure. "
                    + "Please check the configured authentication type for the user and "
                    + "ensure they are provisioned appropriately on the designated site."
                    + "{1}",
                maybeRequestedType.isPresent() ? maybeRequestedType.get() : "",
                userDetails != null ? " Details: " + userDetails : ""
            );

            log.warn(userUnauthorizedMsg);
            ADMIN_LOG.warn(userUnauthorizedMsg);
        }

        // The login is accepted when both types are DEFAULT, or when the types match and the user
        // signed in to this same site. Every other case forces a re-login.
        if (authenticatedType.equals(requiredType)) {
            if (authenticatedType == UserConfiguration.AuthenticationType.DEFAULT) {
                log.debug("authenticatedType and requiredType are both DEFAULT");
                return;
            }

            if (authenticationContext.getSiteId().equals(userDetails.getSiteId())) {
                log.debug(
                        "authenticatedType and requiredType are both {}, and siteId from authenticationContext matches "
                                + "siteId from userDetails {}",
                        authenticatedType,
                        userDetails.getSiteId());
                return;
            }
        }

        log.info(
                "User {} must re-login to site {} using the {} authentication type",
                userDetails.getUsername(),
                authenticationContext.getSiteId(),
                requiredType);

        // The exception carries the site and the required type, which the re-login flow then uses.
        throw new SiteSAMLAuthenticationException(
                "Re-login required",
                authenticationContext.getSiteId(),
                requiredType);

    }
}
