/*
 * Serves REST endpoints under /private/api/oidc that read, create, update, delete and move a
 * site's OpenID Connect settings. The injected configuration service handles storage and
 * validation. Request bodies of the shared OIDCConfiguration type are turned into the stored
 * SiteOIDCConfiguration keyed by the site id, and stored records are turned back with a computed
 * test-login link. Saving or deleting a configuration also deletes that site's sessions through
 * the session DAO, and every successful change is written to the admin log.
 */
package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.core.util.MoreObjects;
import com.elverel.sitesaml.shared.model.OIDCConfiguration;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;
import com.elverel.sitesaml.webapp.service.ISiteOIDCConfigurationService;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SiteOIDCConfigurationController {

    /**
     * The logger is named after AdminLogger rather than this controller, so these messages go to
     * that logger's category.
     */
    private static final Logger s_adminLog = LoggerFactory.getLogger(AdminLogger.class);

    private final SiteSAMLConfig m_config;
    private final ISiteOIDCConfigurationService m_service;
    private final ISessionDao m_sessionDao;

    @Autowired
    public SiteOIDCConfigurationController(SiteSAMLConfig config, ISiteOIDCConfigurationService service, ISessionDao sessionDao) {
        m_config = config;
        m_service = service;
        m_sessionDao = sessionDao;
    }

    @RequestMapping(method = RequestMethod.GET, path = "/private/api/oidc/knownProviderAliases")
    public List<String> getKnownProviderAliases() {
        return m_service.getKnownProviderAliases();
    }

    /**
     * Only IllegalArgumentException from the service is translated; it becomes a
     * BadRequestException carrying the cause, and any other exception propagates unchanged.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/private/api/oidc")
    @ResponseStatus(code = HttpStatus.OK)
    public void createOrUpdate(@RequestParam("siteId") UUID siteId, @RequestBody OIDCConfiguration configuration) {
        try {
            m_service.createOrUpdate(convertToStorage(siteId, configuration));
        } catch (IllegalArgumentException e) {
            s_adminLog.error("OpenID Connect configuration is invalid: {}", e.getMessage());
            throw new BadRequestException("OpenID Connect configuration is invalid", e);
        }
        // Reached only after the save succeeded, so a rejected configuration leaves the site's
        // existing sessions in place.
        m_sessionDao.deleteBySiteId(siteId);
        // Logged through the toString helper, which records the four settings but not the site id.
        s_adminLog.info("Updated OpenID Connect configuration: " + toString(configuration));
    }

    /**
     * Answers 404 with an empty body when nothing is stored, whereas the POST variant below always
     * returns a record obtained from getOrCreateById.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/private/api/oidc")
    public ResponseEntity<OIDCConfiguration> get(@RequestParam("siteId") UUID siteId) {
        SiteOIDCConfiguration configuration = m_service.getById(siteId);
        if (configuration == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return ResponseEntity.ok(convertToShared(configuration));
    }

    @RequestMapping(method = RequestMethod.POST, path = "/private/api/oidc")
    public OIDCConfiguration getOrCreate(@RequestParam("siteId") UUID siteId) {
        return convertToShared(m_service.getOrCreateById(siteId));
    }

    @RequestMapping(method = RequestMethod.DELETE, path = "/private/api/oidc")
    @ResponseStatus(code = HttpStatus.OK)
    public void deleteOIDCConfiguration(@RequestParam("siteId") UUID siteId) {
        // Sessions are removed before the configuration itself is deleted.
        m_sessionDao.deleteBySiteId(siteId);
        m_service.delete(siteId);
        s_adminLog.info("Deleted OpenID Connect configuration");
    }

    /**
     * The service signals a source site without a configuration by throwing
     * ResourceNotFoundException, which is answered with 204 and no log entry. After a successful
     * move the answer is 301, and its Location header points to the GET endpoint for the target
     * site.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/private/api/oidc/move")
    @ResponseStatus(code = HttpStatus.OK)
    public ResponseEntity<Void> moveOIDCConfiguration(@RequestParam("sourceSiteId") UUID sourceSiteId, @RequestParam("targetSiteId") UUID targetSiteId) {
        try {
            m_service.move(sourceSiteId, targetSiteId);
            s_adminLog.info("Moved OpenID configuration of site " + sourceSiteId + " to site " + targetSiteId);
        } catch (ResourceNotFoundException e) {
            // site has no configuration: no content
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        }
        // site has configuration: moved permanently
        return ResponseEntity.status(HttpStatus.MOVED_PERMANENTLY).location(getSiteUri(targetSiteId)).build();
    }

    /**
     * The body is a bare JSON boolean. A missing configuration raises ResourceNotFoundException
     * before the service is called, and the response reflects the object the service returns, not
     * the one read at the start.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/private/api/oidc/setAllowEmbeddedAuthentication")
    public OIDCConfiguration setAllowEmbeddedAuthentication(@RequestParam("siteId") UUID siteId, @RequestBody boolean allow) {
        SiteOIDCConfiguration configuration = m_service.getById(siteId);
        if (configuration == null) {
            throw new ResourceNotFoundException("Site not found.");
        }
        configuration = m_service.setAllowEmbeddedAuthenticationForEmbedded(configuration, allow);

        if (allow) {
            s_adminLog.info("Embedded views will use the in-line frame for authentication");
        } else {
            s_adminLog.info("Embedded views will use a popup window for authentication");
        }
        return convertToShared(configuration);
    }

    /**
     * With external URL E and stored id X, the link is
     * E/public/testLogin?alias=X&authSetting=OIDC. The alias parameter carries the configuration
     * id, not the known provider alias.
     */
    private OIDCConfiguration convertToShared(SiteOIDCConfiguration c) {
        String testLoginUri = String.format("%s%s?alias=%s&authSetting=%s",
                m_config.getExternalUrl(), "/public/testLogin", c.getId(), "OIDC");
        return new OIDCConfiguration(
                c.isEnabled(),
                testLoginUri,
                c.getKnownProviderAlias(),
                c.getSalesforceDomain(),
                c.isAllowEmbeddedAuthentication());
    }

    private static String toString(OIDCConfiguration c) {
        return MoreObjects.toStringHelper("")
                .add("enabled", c.isEnabled())
                .add("knownProvider", c.getKnownProviderAlias())
                .add("salesforceDomain", c.getSalesforceDomain())
                .add("allowEmbeddedAuthentication", c.isAllowEmbeddedAuthentication())
                .toString();
    }

    /**
     * The stored record's id is the siteId query parameter; the four settings are copied from the
     * body.
     */
    private static SiteOIDCConfiguration convertToStorage(UUID siteId, OIDCConfiguration configuration) {
        return new SiteOIDCConfiguration(siteId,
                configuration.isEnabled(),
                configuration.getKnownProviderAlias(),
                configuration.getSalesforceDomain(),
                configuration.isAllowEmbeddedAuthentication());
    }

    /**
     * Builds the same path that the GET handler serves, for example E/private/api/oidc?siteId=T
     * for target T, so a client following the redirect fetches the moved configuration.
     */
    private URI getSiteUri(UUID targetSiteId) {
        return URI.create(m_config.getExternalUrl().toString() + "/private/api/oidc" + "?siteId=" + targetSiteId);
    }
}
