/*
 * Declares the per-site OIDC configuration operations, keyed by site UUID: lookup, where getById
 * is declared to throw ResourceNotFoundException, plus create-or-update, delete, copy and move
 * between sites, and a setter that returns a configuration.
 */
package com.elverel.sitesaml.webapp.service;

import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;

import java.util.List;
import java.util.UUID;

public interface ISiteOIDCConfigurationService {

	List<String> getKnownProviderAliases();

	void createOrUpdate(SiteOIDCConfiguration siteOIDCConfiguration);

	SiteOIDCConfiguration getById(UUID siteId) throws ResourceNotFoundException;

	SiteOIDCConfiguration getOrCreateById(UUID siteId);

	void delete(UUID siteId);

	void copy(UUID fromSiteId, UUID toSiteId);

	void move(UUID fromSiteId, UUID toSiteId);

	SiteOIDCConfiguration setAllowEmbeddedAuthenticationForEmbedded(SiteOIDCConfiguration siteOIDCConfiguration, boolean allowEmbeddedAuthenticationForEmbedded);

}
