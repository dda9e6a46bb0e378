/*
 * Stores site SAML users in a ConcurrentHashMap keyed by user id and answers most lookups by
 * scanning all values with small predicate builders. Saves go through createOrUpdate, which
 * rejects a second user with the same case-insensitive name in a site and, on update, keeps the
 * stored site and auth user id while taking the new name and authentication type. Only
 * createOrUpdate is synchronized; the other reads and deletes rely on the concurrent map alone.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class InMemorySiteSAMLUserDao implements ISiteSAMLUserDao {
    private final ConcurrentHashMap<UUID, SiteSAMLUser> m_storage;

    public InMemorySiteSAMLUserDao() {
        m_storage = new ConcurrentHashMap<>();
    }

    @Override
    public List<SiteSAMLUser> getByUserName(String userName) {
        // Matches across all sites, so one name may return users from several sites; a null name
        // returns users whose name is null.
        return m_storage.values().stream().filter(byUserName(userName)).collect(Collectors.toList());
    }

    @Override
    public SiteSAMLUser getById(UUID id) {
        return m_storage.get(id);
    }

    @Override
    public List<SiteSAMLUser> getByIds(Collection<UUID> ids) {
        // Scans every stored user instead of looking ids up, so duplicate ids give one result
        // each, unknown ids are ignored, and the result order follows the map rather than ids.
        return m_storage.values().stream().filter(byIds(ids)).collect(Collectors.toList());
    }

    @Override
    public List<SiteSAMLUser> getBySiteId(UUID siteId) {
        return m_storage.values().stream().filter(bySiteId(siteId)).collect(Collectors.toList());
    }

    @Override
    public SiteSAMLUser getByUserNameAndSiteId(String username, UUID siteId) {
        // Returns null when no user matches; if several did, the one returned depends on map
        // iteration order.
        return m_storage.values().stream().filter(byUserName(username).and(bySiteId(siteId))).findFirst().orElse(null);
    }

    @Override
    public synchronized void createOrUpdate(SiteSAMLUser user) {
        // An unknown id is an insert, and a known id is an update. Synchronized, so that two saves
        // cannot both pass the name check below before either is stored.
        SiteSAMLUser existingUserById = m_storage.get(user.getId());
        // A user must not share a user name (compared case-insensitively) and site with another
        // user.
        SiteSAMLUser existingUserByName = getByUserNameAndSiteId(user.getUserName(), user.getSiteId());
        // A match with the same id is the user resaving itself, which is allowed; e.g. user A
        // saving name "bob" in site S while user B already holds "BOB" in S throws.
        if (existingUserByName != null && !existingUserByName.getId().equals(user.getId())) {
            throw new IllegalArgumentException("Another user by the same userName and siteId already exists");
        }
        // On update, the stored id, siteId and authUserId win over the incoming object, so a
        // changed siteId or authUserId is dropped while userName and authentication type are
        // taken.
        if (existingUserById == null) {
            m_storage.put(user.getId(), user);
        } else {
            // Only update allowed fields
            m_storage.put(
                    user.getId(),
                    new SiteSAMLUser(
                            existingUserById.getId(),
                            existingUserById.getSiteId(),
                            user.getUserName(),
                            existingUserById.getAuthUserId(),
                            user.getAuthenticationType()
                    )
            );
        }
    }

    @Override
    public void delete(UUID id) {
        m_storage.remove(id);
    }

    @Override
    public boolean existBySiteId(UUID siteId) {
        // Stops at the first user of the site instead of collecting them all.
        return m_storage.values().stream().filter(bySiteId(siteId)).findAny().isPresent();
    }

    @Override
    public void deleteBySiteId(UUID siteId) {
        // Removing through the values view deletes the matching map entries; on ConcurrentHashMap
        // this runs entry by entry, not as one atomic step.
        m_storage.values().removeIf(bySiteId(siteId));
    }

    @Override
    public List<SiteSAMLUser> getAll() {
        // Fresh mutable copy, in unspecified map order.
        return new ArrayList<>(m_storage.values());
    }

    private static Predicate<SiteSAMLUser> byIds(Collection<UUID> ids) {
        return user -> ids.contains(user.getId());
    }

    private static Predicate<SiteSAMLUser> byUserName(String username) {
        return user -> {
            // A non-null name compares case-insensitively, so "Alice" matches "alice"; a null name
            // matches only users whose name is also null.
            if (username != null) {
                return username.equalsIgnoreCase(user.getUserName());
            }
            return username == null && user.getUserName() == null;
        };
    }

    private static Predicate<SiteSAMLUser> byAuthenticationType(UserConfiguration.AuthenticationType authenticationType) {
        // Null-safe: a null type matches only users with no authentication type set.
        return user -> Objects.equals(authenticationType, user.getAuthenticationType());
    }

    private static Predicate<SiteSAMLUser> bySiteId(UUID siteId) {
        // Null-safe: a null siteId matches only users with no site id.
        return user -> Objects.equals(siteId, user.getSiteId());
    }

    @Override
    public List<SiteSAMLUser> getUsersBySiteIdAndAuthenticationType(final UUID siteId, final UserConfiguration.AuthenticationType authenticationType) {
        // Both filters must pass, e.g. a user in the right site with another authentication type
        // is left out.
        return m_storage.values().stream()
                .filter(bySiteId(siteId))
                .filter(byAuthenticationType(authenticationType))
                .collect(Collectors.toList());
    }
}
