/*
 * Stores each user's per-site authentication type through ISiteSAMLUserDao and derives a
 * site-scoped authentication ID for it. setUserConfiguration writes a record, or deletes it for
 * DEFAULT, and getUserLoginMethodForSite reads it back, treating absence as DEFAULT, so DEFAULT
 * means having no record. Copy and move rebuild every user of the source site for the target site
 * and recompute the authentication ID, because that ID includes the site ID. Both refuse a target
 * site that already has users.
 */
package com.elverel.sitesaml.webapp.service;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.SiteSAMLException;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.controller.exception.ResourceConflictException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserConfigurationService implements IUserConfigurationService {
	
	private final ISiteSAMLUserDao m_storage;
	
	@Autowired
	public UserConfigurationService(ISiteSAMLUserDao storage) {
		this.m_storage = storage;
	}
	
	@Override
	public String getAuthUserId(UUID siteId, String userName) {
		String hashString = siteId.toString() + userName.toLowerCase();
		return DigestUtils.sha256Hex(hashString);
	}
	
	@Override
	public void setUserConfiguration (UserConfiguration userConfiguration) {
		if (userConfiguration.getAuthenticationType() == UserConfiguration.AuthenticationType.DEFAULT) {
			// this is a special case. We want to delete the user from the user auth data when
			// the login type is DEFAULT. So, this is just used to reset a username.
			this.m_storage.delete(userConfiguration.getUserId());
			return;
		}
		
		SiteSAMLUser storageUser = new SiteSAMLUser(
				userConfiguration.getUserId(),
				userConfiguration.getSiteId(),
				userConfiguration.getUserName(),
				this.getAuthUserId(userConfiguration.getSiteId(), userConfiguration.getUserName()),
				userConfiguration.getAuthenticationType()

				);
		
		this.m_storage.createOrUpdate(storageUser);
	}
	
	@Override
	public UserConfiguration.AuthenticationType getUserLoginMethodForSite(String username, UUID siteId) {
		SiteSAMLUser user = this.m_storage.getByUserNameAndSiteId(username, siteId);
		if(user == null) {
			return UserConfiguration.AuthenticationType.DEFAULT;
		}
		
		return user.getAuthenticationType();
	}
	
	@Override
	public List<SiteSAMLUser> getUserAuthenticationTypesForSite(UUID siteId, UserConfiguration.AuthenticationType authenticationType) {
		return this.m_storage.getUsersBySiteIdAndAuthenticationType(siteId, authenticationType);
	}
	
	@Override
	public void copyUsersToNewSite(UUID fromSiteId, UUID toSiteId, Map<UUID, UUID> userIdMap) {
		// Checked before anything is read or written, so a conflicting target leaves both sites
		// unchanged.
		if (!this.m_storage.getBySiteId(toSiteId).isEmpty()) {
			throw new ResourceConflictException("Target site " + toSiteId + " already contains users");
		}
		List<SiteSAMLUser> sourceUsers = this.m_storage.getBySiteId(fromSiteId);
		// All target users are built in memory before the first write, so a missing or identical
		// ID mapping throws before any user is stored. Example: a source user with ID A needs an
		// entry mapping A to some B other than A, and a record for B is then saved under toSiteId.
		List<SiteSAMLUser> targetUsers = sourceUsers.stream()
				.map(sourceUser -> {
					UUID targetId = userIdMap.get(sourceUser.getId());
					if (targetId == null)
						throw new SiteSAMLException("User ID mapping not found for user " + sourceUser.getId());
					if (targetId.equals(sourceUser.getId()))
						throw new SiteSAMLException("Target user ID is identical to source user ID: " + sourceUser.getId());
					return new SiteSAMLUser(
							targetId,
							toSiteId,
							sourceUser.getUserName(),
							this.getAuthUserId(toSiteId, sourceUser.getUserName()),
							sourceUser.getAuthenticationType());
				})
				.collect(Collectors.toList());
		for (SiteSAMLUser targetUser : targetUsers) {
			this.m_storage.createOrUpdate(targetUser);
		}
	}
	
	@Override
	public void moveUsersToNewSite(UUID fromSiteId, UUID toSiteId) {
		if (!this.m_storage.getBySiteId(toSiteId).isEmpty()) {
			throw new ResourceConflictException("Target site " + toSiteId + " already contains users");
		}
		List<SiteSAMLUser> sourceUsers = this.m_storage.getBySiteId(fromSiteId);
		// User IDs are kept; only the site ID and the site-scoped authentication ID change.
		List<SiteSAMLUser> targetUsers = sourceUsers.stream()
				.map(sourceUser -> new SiteSAMLUser(
							sourceUser.getId(),
							toSiteId,
							sourceUser.getUserName(),
							this.getAuthUserId(toSiteId, sourceUser.getUserName()),
							sourceUser.getAuthenticationType()))
				.collect(Collectors.toList());
		// The source users were already read into targetUsers, so deleting them here does not lose
		// the data the writes below need.
		this.m_storage.deleteBySiteId(fromSiteId);
		for (SiteSAMLUser targetUser : targetUsers) {
			this.m_storage.createOrUpdate(targetUser);
		}
	}
	
	@Override
	public void resetVaasVerifiers(UUID userId) {
		// no-op in this implementation
	}
	
}
