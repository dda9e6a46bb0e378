/*
 * Serves REST endpoints for each site's per-user authentication settings: lookups, existence
 * checks, bulk saves, deletes, copies, moves and auth user id queries. Lookups, existence checks
 * and deletes go straight to the user DAO. Each stored SiteSAMLUser is mapped to a shared
 * UserConfiguration holding its id, user name, site id and authentication type. Saves, copies,
 * moves and the auth user id query go through the user configuration service.
 */
package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.service.IUserConfigurationService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserConfigurationController {

    private final ISiteSAMLUserDao m_storage;
    private final IUserConfigurationService m_service;

    @Autowired
    public UserConfigurationController(ISiteSAMLUserDao storage, IUserConfigurationService service) {
        m_storage = storage;
        m_service = service;
    }

    /**
     * Spring picks this handler when a userId parameter is present, so the same path can also
     * serve the site and type lookup below. Repeated userId values are bound to a list, and the
     * HashSet means the DAO is asked for each distinct id only once.
     */
    @RequestMapping(value = "/private/api/userConfiguration", params = "userId")
    public List<UserConfiguration> getUserConfigurations(@RequestParam("userId") List<UUID> userIds) {
        return m_storage.getByIds(new HashSet<>(userIds))
                .stream()
                .map((SiteSAMLUser input) -> new UserConfiguration(
                    input.getId(),
                    input.getUserName(),
                    input.getSiteId(),
                    input.getAuthenticationType()))
                .collect(Collectors.toList());
    }

    /**
     * Chosen when both siteId and authenticationType are present. Spring converts
     * authenticationType from text to the enum, so a name that is not a constant fails binding
     * before this method runs.
     */
    @RequestMapping(value = "/private/api/userConfiguration", params = {"siteId", "authenticationType"})
    public List<UserConfiguration> getUserConfigurationsBySiteAndAuthType(@RequestParam("siteId") UUID siteId, @RequestParam("authenticationType") UserConfiguration.AuthenticationType authenticationType) {
        return m_storage.getUsersBySiteIdAndAuthenticationType(siteId, authenticationType)
                .stream()
                .map((SiteSAMLUser input) -> new UserConfiguration(
                        input.getId(),
                        input.getUserName(),
                        input.getSiteId(),
                        input.getAuthenticationType()))
                .collect(Collectors.toList());
    }

    /**
     * Each entry goes to the service in its own call, in list order. If one call throws, the loop
     * stops, and earlier entries have already been passed on.
     */
    @RequestMapping(value = "/private/api/userConfiguration", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void createOrUpdateUserConfigurations(@RequestBody List<UserConfiguration> sharedUsers) {
        for (UserConfiguration sharedUser : sharedUsers) {
            m_service.setUserConfiguration(sharedUser);
        }
    }

    @RequestMapping(value = "/private/api/userConfiguration" + "/exist", method = RequestMethod.GET)
    public boolean existUserConfigurationsBySite(@RequestParam("siteId") UUID siteId) {
        return m_storage.existBySiteId(siteId);
    }

    /**
     * Shares its path and method with the handler below, and Spring tells them apart by the
     * parameter present: userId removes one user, siteId removes every user of that site.
     */
    @RequestMapping(value = "/private/api/userConfiguration", method = RequestMethod.DELETE, params = "userId")
    @ResponseStatus(HttpStatus.OK)
    public void deleteUserConfiguration(@RequestParam("userId") UUID userId) {
        m_storage.delete(userId);
    }

    @RequestMapping(value = "/private/api/userConfiguration", method = RequestMethod.DELETE, params = "siteId")
    @ResponseStatus(HttpStatus.OK)
    public void deleteAllUserConfigurationsBySite(@RequestParam("siteId") UUID siteId) {
        m_storage.deleteBySiteId(siteId);
    }

    /**
     * Passes the site and email to the service and returns its string result as the response body.
     */
    @RequestMapping(value = "/private/api/getAuthUserIds", method = RequestMethod.GET)
    public String getAuthUserIds(@RequestParam("siteId") UUID siteId, @RequestParam("email") String email) {
        return m_service.getAuthUserId(siteId, email);
    }

    /**
     * No HTTP method is set on this mapping or the move mapping, so any method reaches them. The
     * body's UUID-to-UUID map is passed to the service unchanged, while moving takes no body.
     */
    @RequestMapping("/private/api/userConfiguration/copy")
    @ResponseStatus(HttpStatus.OK)
    public void copyUsersToNewSite(
            @RequestParam("sourceSiteId") UUID sourceSiteId,
            @RequestParam("targetSiteId") UUID targetSiteId,
            @RequestBody Map<UUID, UUID> userIdMap) {
        m_service.copyUsersToNewSite(sourceSiteId, targetSiteId, userIdMap);
    }

    @RequestMapping("/private/api/userConfiguration/move")
    @ResponseStatus(HttpStatus.OK)
    public void moveUsersToNewSite(
            @RequestParam("sourceSiteId") UUID sourceSiteId,
            @RequestParam("targetSiteId") UUID targetSiteId) {
        m_service.moveUsersToNewSite(sourceSiteId, targetSiteId);
    }
}
