/*
 * Turns a validated SAML response into a SiteSAMLUserDetails principal for one site.
 * loadUserBySAML finds the site configuration from the response's local entity ID and refuses
 * disabled sites. It then flattens the assertion attributes into a case-insensitive map with one
 * value per attribute. From that map it derives the username, the name fields, the stored
 * AuthUserId and the support-user MFA flag. Single logout support is worked out by matching
 * bindings between the IdP metadata and freshly generated SP metadata, and getAuthnContextClassRef
 * later reads the MFA flag from the built details to choose the authentication context class.
 */
package com.elverel.sitesaml.webapp.spring;

import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.SAMLUserDetails;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;
import com.elverel.sitesaml.webapp.TableauUserData;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StringUtils;

@Component
public final class SiteSAMLUserDetailsService {

    /**
     * Admin-facing messages go to the logger named after the AdminLogger class, not this class, so
     * what the IdP sent and how it was mapped can be followed in that one log.
     */
    private static final Logger ADMIN_LOG = LoggerFactory.getLogger(AdminLogger.class);

    // SAML attribute name and value that indicate MFA success when associated with the support user identity provider alias
    private static final String MFA_ATTRIBUTE_NAME = "amr";
    private static final String MFA_ATTRIBUTE_VALUE = "mfa";

    @Autowired
    private SiteSAMLMetadataGenerator m_metadataGenerator;

    @Autowired
    private ISiteSAMLConfigurationService m_siteSAMLConfigurationService;

    @Autowired
    private ISiteSAMLUserDao m_siteSAMLUserDao;

    @Autowired
    private SiteSAMLConfig m_siteSAMLConfig;

    /**
     * Steps run in a fixed order: the configuration must load and be enabled before any attribute
     * is read. A failed configuration lookup, including a null or malformed site ID, surfaces as
     * AuthenticationServiceException. A missing username value surfaces as the BadRequestException
     * thrown in getEmail, which is not wrapped.
     */
    public Object loadUserBySAML(ResponseContext success) throws UsernameNotFoundException {
        SiteSAMLConfiguration siteConfiguration;
        try {
            siteConfiguration = getSiteSAMLConfiguration(success);
        }
        catch (Exception e) {
            throw new AuthenticationServiceException("Unable to load site SAML configuration", e);
        }

        if (!siteConfiguration.isEnabled()) {
            throw new DisabledException("SAML authentication is disabled on this site");
        }

        final SAMLUserDetails credential = success.getUserDetails();
        final Map<String, String> externalAttributes = getExternalAttributes(credential);
        logExternalAttributes(externalAttributes, siteConfiguration);

        final TableauUserData tableauUserData = getTableauUserData(credential, siteConfiguration, externalAttributes);
        boolean isMfaSuccess = determineSupportUserMfaSuccess(externalAttributes, siteConfiguration);

        final SiteSAMLUserDetails userDetails = new SiteSAMLUserDetails(siteConfiguration.getAuthenticationDomainId(),
                isSingleLogoutSupported(siteConfiguration), false, externalAttributes, siteConfiguration.getId(),
                UserConfiguration.AuthenticationType.SAML, tableauUserData, isMfaSuccess, credential.getAuthnInstant());

        logUserDetails(userDetails, siteConfiguration);

        return userDetails;
    }

    // The support user identity provider alias is special-cased to look at the MFA attribute in the SAML assertion
    private boolean determineSupportUserMfaSuccess(Map<String, String> externalAttributes, SiteSAMLConfiguration siteConfiguration) {
        // Both conditions are required, so an MFA attribute from any other site's IdP is ignored.
        // getExternalAttributes only stores this key with the value "mfa", so once the key is
        // present the value comparison holds.
        if (externalAttributes.containsKey(MFA_ATTRIBUTE_NAME) &&
                siteConfiguration.getId().equals(m_siteSAMLConfig.getSupportUserIdentityProviderAlias())) {
            return externalAttributes.get(MFA_ATTRIBUTE_NAME).equals(MFA_ATTRIBUTE_VALUE);
        }

        return false;
    }

    /**
     * True when at least one single logout binding in the SP descriptor generated for this site is
     * also offered by the IdP. For example, IdP {HTTP-Redirect} and SP {HTTP-POST, HTTP-Redirect}
     * give true, while no common binding or no IdP endpoints give false. The SP descriptor is
     * regenerated on each call.
     */
    private boolean isSingleLogoutSupported(SiteSAMLConfiguration siteConfiguration) {
        IDPSSODescriptor idp = siteConfiguration.getRemoteIdPEntityDescriptor().getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        SPSSODescriptor sp = m_metadataGenerator.generateEntityDescriptor(siteConfiguration).getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        Set<String> bindingsSupportedByIdP = idp.getSingleLogoutServices().stream().map(Endpoint::getBinding).collect(Collectors.toSet());
        return sp.getSingleLogoutServices().stream().map(Endpoint::getBinding).filter(spBinding -> bindingsSupportedByIdP.contains(spBinding))
                .findAny().isPresent();
    }

    private void logExternalAttributes(Map<String, String> externalAttributes, SiteSAMLConfiguration siteConfiguration) {
        final StringBuilder builder = new StringBuilder().append("SAML IdP ").append(siteConfiguration.getRemoteIdPEntityDescriptor().getEntityID())
                .append(" sent the following attributes describing the user: ").append(externalAttributes);
        ADMIN_LOG.info(builder.toString());
    }

    /**
     * Reports, for each field, which IdP attribute was mapped and the value that resulted; an
     * empty mapping is reported as falling back to NameID, which matches the getters below.
     */
    private void logUserDetails(SiteSAMLUserDetails userDetails, SiteSAMLConfiguration siteConfiguration) {
        final SiteAttributeMapping mapping = siteConfiguration.getAttributeMapping();

        final String mappingMessageTemplate = "Identity provider attribute name for %s is '%s'; the value is '%s'; ";
        final String nameIdMessage = "not defined - defaulting to use the NameID element";
        final StringBuilder builder = new StringBuilder();

        builder.append(String.format(mappingMessageTemplate, "Email",
                StringUtils.isEmpty(mapping.getEmailMapping()) ? nameIdMessage : mapping.getEmailMapping(), userDetails.getUserName()));

        builder.append(String.format("AuthUserId value from SiteSAML: '%s';", userDetails.getTableauUserData().getAuthUserId()));

        if (mapping.getUseFullName()) {
            builder.append(String.format(mappingMessageTemplate, "Full name",
                    StringUtils.isEmpty(mapping.getFullNameMapping()) ? nameIdMessage : mapping.getFullNameMapping(), userDetails.getFullName().orElse("")));
        }
        else {
            builder.append(String.format(mappingMessageTemplate, "First name",
                    StringUtils.isEmpty(mapping.getFirstNameMapping()) ? nameIdMessage : mapping.getFirstNameMapping(),
                    userDetails.getFirstName().orElse("")));
            // Last name is reported as plain "not defined" because getLastName returns null when
            // it is unmapped instead of falling back to NameID.
            builder.append(String.format(mappingMessageTemplate, "Last name",
                    StringUtils.isEmpty(mapping.getLastNameMapping()) ? "not defined" : mapping.getLastNameMapping(),
                    userDetails.getLastName().orElse("")));
        }

        ADMIN_LOG.info(builder.toString());
    }

    /**
     * The metadata generator maps the local entity ID the response was addressed to back to a site
     * ID string. Assert.notNull and UUID.fromString both throw IllegalArgumentException on a null
     * or malformed value.
     */
    private SiteSAMLConfiguration getSiteSAMLConfiguration(ResponseContext success) throws Exception {
        final String siteIdString = m_metadataGenerator.getSiteId(success.getLocalEntityId());
        Assert.notNull(siteIdString, "siteIdString may not be null");
        final UUID siteId = UUID.fromString(siteIdString);
        return m_siteSAMLConfigurationService.getById(siteId);
    }

    /**
     * Keeps only the first value of each multi-valued attribute and drops attributes with no
     * values, so {Email:[a@x, b@x], dept:[]} becomes {Email:a@x}. Keys are case-insensitive, so
     * later lookups by mapped attribute name ignore case.
     */
    private static Map<String, String> getExternalAttributes(SAMLUserDetails credential) {
        Map<String, String> result = new LinkedCaseInsensitiveMap<>(credential.getAttributes().size());
        for (Entry<String, List<String>> entry : credential.getAttributes().entrySet()) {
            // empty attribute
            if (entry.getValue().isEmpty()) {
                continue;
            }
            // the MFA attribute is included only if it carries the value checked in determineSupportUserMfaSuccess()
            else if (entry.getKey().equals(MFA_ATTRIBUTE_NAME)) {
                // For example, amr [pwd, mfa] is stored as amr=mfa, while amr [pwd] leaves no amr
                // entry at all.
                if (entry.getValue().contains(MFA_ATTRIBUTE_VALUE)) {
                    result.put(MFA_ATTRIBUTE_NAME, MFA_ATTRIBUTE_VALUE);
                }
            }
            else {
                result.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        // Written last, so NameID is always present and replaces any attribute whose name matches
        // "NameID" in any letter case.
        result.put("NameID", credential.getNameID().getValue());

        return result;
    }

    /**
     * The username from getEmail is resolved first because the AuthUserId lookup is keyed on it;
     * if getEmail throws, no name or user lookup happens.
     */
    private TableauUserData getTableauUserData(SAMLUserDetails credential, SiteSAMLConfiguration siteConfiguration,
            Map<String, String> externalAttributes) {
        final SiteAttributeMapping attributeMapping = siteConfiguration.getAttributeMapping();
        final String userName = getEmail(credential, externalAttributes, attributeMapping);
        return new TableauUserData(userName, getAuthUserId(externalAttributes, userName, siteConfiguration),
                getFirstName(credential, externalAttributes, attributeMapping), getLastName(credential, externalAttributes, attributeMapping),
                getFullName(credential, externalAttributes, attributeMapping));
    }

    /**
     * Null when no stored user record exists for this username and site ID.
     */
    private String getAuthUserId(Map<String, String> externalAttributes, String userName, SiteSAMLConfiguration siteConfiguration) {
        final SiteSAMLUser user = m_siteSAMLUserDao.getByUserNameAndSiteId(userName, siteConfiguration.getId());
        return user != null ? user.getAuthUserId() : null;
    }

    /**
     * Returns null in full-name mode; otherwise it returns the mapped attribute, falling back to
     * the NameID value when no mapping is set. A mapping that is set but whose attribute is absent
     * gives null, not NameID.
     */
    private static String getFirstName(SAMLUserDetails credential, Map<String, String> attributes, SiteAttributeMapping attributeMapping) {

        String attrName = attributeMapping.getFirstNameMapping();
        if (attributeMapping.getUseFullName()) {
            return null;
        }
        if (StringUtils.isEmpty(attrName)) {
            return credential.getNameID().getValue();
        }
        return attributes.get(attrName);
    }

    /**
     * Unlike first and full name, an unset mapping gives null rather than NameID, and full-name
     * mode also gives null.
     */
    private static String getLastName(SAMLUserDetails credential, Map<String, String> attributes, SiteAttributeMapping attributeMapping) {
        String attrName = attributeMapping.getLastNameMapping();
        if (StringUtils.isEmpty(attrName) || attributeMapping.getUseFullName()) {
            return null;
        }

        return attributes.get(attrName);
    }

    /**
     * Mirror of getFirstName: null unless full-name mode is on, NameID when unmapped, otherwise
     * the mapped attribute.
     */
    private static String getFullName(SAMLUserDetails credential, Map<String, String> attributes, SiteAttributeMapping attributeMapping) {
        String attrName = attributeMapping.getFullNameMapping();
        if (!attributeMapping.getUseFullName()) {
            return null;
        }
        if (StringUtils.isEmpty(attrName)) {
            return credential.getNameID().getValue();
        }
        return attributes.get(attrName);
    }

    /**
     * An empty mapping or the literal "NameID" reads the NameID element directly, and any other
     * name is looked up in the case-insensitive attribute map. A missing value fails the login;
     * for example, a mapping of "mail" that is absent from the response gives a message naming the
     * "mail" attribute.
     */
    private static String getEmail(SAMLUserDetails credential, Map<String, String> attributes, SiteAttributeMapping attributeMapping) {
        final String emailMapping = attributeMapping.getEmailMapping();
        final boolean useNameID = StringUtils.isEmpty(emailMapping) || "NameID".equals(emailMapping);
        final String email = useNameID ? credential.getNameID().getValue() : attributes.get(emailMapping);
        if (email == null) {
            final String mapping = useNameID ? "the NameID" : String.format("the \"%s\" attribute", emailMapping);
            final String message = String.format(
                    "The site is configured to use %s as the username. Login failed because this is not included in the IdP Response. To fix this problem, the site admin must either choose the correct attribute or clear it to rely on the NameID.",
                    mapping);
            throw new BadRequestException(message);
        }
        return email;
    }

    /**
     * Starts from the unspecified context class and switches to the configured MFA class ref only
     * when the support-user MFA check succeeded during loadUserBySAML.
     */
    public AuthnContextClassRef getAuthnContextClassRef(SiteSAMLUserDetails userDetails) {
        AuthnContextClassRef ref = new AuthnContextClassRefBuilder().buildObject();
        ref.setAuthnContextClassRef(AuthnContext.UNSPECIFIED_AUTHN_CTX);
        if (userDetails.isSupportUserMfaSuccess()) {
            ref.setAuthnContextClassRef(m_siteSAMLConfig.getMfaAuthnContextClassRef());
        }

        return ref;
    }
}
