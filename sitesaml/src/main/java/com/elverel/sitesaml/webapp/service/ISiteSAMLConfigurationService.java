/*
 * Declares the per-site SAML configuration operations, keyed by site UUID: lookup, listing,
 * deletion, and copy and move between sites. The update, remove and set methods take the current
 * configuration and return a SiteSAMLConfiguration rather than void. getGeneration maps a
 * configuration to its SAMLSupportGeneration.
 */
package com.elverel.sitesaml.webapp.service;

import com.elverel.sitesaml.core.SAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public interface ISiteSAMLConfigurationService {

	SiteSAMLConfiguration getById(UUID siteId);

	SiteSAMLConfiguration getOrCreateById(UUID siteId);

	List<SiteSAMLConfiguration> getAll();

	void delete(UUID siteId);

	SiteSAMLConfiguration updateEntityDescriptor(SiteSAMLConfiguration siteSAMLConfiguration, String entityDescriptor);

	SiteSAMLConfiguration updateAttributeMapping(SiteSAMLConfiguration siteSAMLConfiguration, SiteAttributeMapping siteAttributeMapping);

	SiteSAMLConfiguration updateEnabled(SiteSAMLConfiguration siteSAMLConfiguration, boolean enabled);

	SiteSAMLConfiguration removeEntityDescriptor(SiteSAMLConfiguration samlConfig);

	SiteSAMLConfiguration setAuthenticationTypeForEmbedded(SiteSAMLConfiguration samlConfig, UserConfiguration.AuthenticationType authenticationTypeForEmbedded);

	SiteSAMLConfiguration setAllowEmbeddedAuthenticationForEmbedded(SiteSAMLConfiguration samlConfig, boolean allowEmbeddedAuthenticationForEmbedded);

	void copy(UUID fromSiteId, UUID toSiteId);

	void move(UUID fromSiteId, UUID toSiteId);

	SAMLSupportGeneration getGeneration(@Nullable SiteSAMLConfiguration configuration);

}
