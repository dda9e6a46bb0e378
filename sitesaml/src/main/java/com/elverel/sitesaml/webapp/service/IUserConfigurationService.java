/*
 * Declares the per-site user login settings. In UserConfigurationService, getAuthUserId is a
 * SHA-256 of the site ID plus the lowercased username, and a missing user reads as DEFAULT. There,
 * copyUsersToNewSite needs a map from each source user ID to a new target ID.
 */
package com.elverel.sitesaml.webapp.service;

import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IUserConfigurationService {
	String getAuthUserId(UUID siteId, String userName);
	void setUserConfiguration(UserConfiguration userConfiguration);
	UserConfiguration.AuthenticationType getUserLoginMethodForSite(String username, UUID siteId);
	List<SiteSAMLUser> getUserAuthenticationTypesForSite(UUID siteId, UserConfiguration.AuthenticationType authenticationType);
	void copyUsersToNewSite(UUID fromSiteId, UUID toSiteId, Map<UUID, UUID> userIdMap);
	void moveUsersToNewSite(UUID fromSiteId, UUID toSiteId);
	void resetVaasVerifiers(UUID userId);
}
