/*
 * Drives the per-site OIDC configuration resource through the private API and checks what the
 * server stores and logs. One test compares the advertised provider aliases with the OAuth2 client
 * registrations in the Spring context. Another walks a configuration through create, update, flag
 * change, a move to another site id and delete, reading back the state and the admin log after
 * each step. A third checks that an invalid update, a missing site and an occupied move target are
 * refused without changing stored data. Every test makes its own random site ids, so none of them
 * uses the shared site from site().
 */
package com.elverel.sitesaml.webapp.onprem.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The site OIDC configuration API.
 */
class OidcConfigurationApiTest extends AbstractAdminApiTest {

    /**
     * Not required, so the test also runs when no such bean exists; null is then read as no
     * registrations.
     */
    @Autowired(required = false)
    private OAuth2ClientProperties m_oauth2ClientProperties;

    @Test
    void knownProviderAliasesAreTheConfiguredRegistrations() {
        // The keys are sorted, so the endpoint must list the aliases in sorted order; for example,
        // registrations b and a must come back as [a, b].
        List<String> configured = m_oauth2ClientProperties == null ? List.of()
                : m_oauth2ClientProperties.getRegistration().keySet().stream().sorted().collect(Collectors.toList());
        ResponseEntity<String> aliases = get("oidc/knownProviderAliases");
        assertThat(aliases.getStatusCodeValue()).isEqualTo(200);
        List<String> listed = JSON.convertValue(json(aliases), List.class);
        assertThat(listed).isEqualTo(configured);
    }

    @Test
    void createUpdateMoveAndDelete() {
        UUID site = UUID.randomUUID();
        // The 404 proves the random site has no configuration before the POST creates one with an
        // empty body.
        assertThat(get("oidc?siteId=" + site).getStatusCodeValue()).isEqualTo(404);
        JsonNode created = json(post("oidc?siteId=" + site, null));
        // A new configuration starts disabled, and its test login URI carries the site id as alias
        // and OIDC as the auth setting.
        assertThat(created.path("enabled").asBoolean()).isFalse();
        assertThat(created.path("testLoginUri").asText())
                .isEqualTo(BASE_URL + "/public/testLogin?alias=" + site + "&authSetting=OIDC");

        // The update sends an empty domain string, which the read-back below must return as JSON
        // null.
        ResponseEntity<String> updated = call(HttpMethod.PUT, "oidc?siteId=" + site,
                "{\"enabled\":true,\"knownProviderAlias\":\"mock\",\"salesforceDomain\":\"\"}");
        assertThat(updated.getStatusCodeValue()).isEqualTo(200);
        JsonNode stored = json(get("oidc?siteId=" + site));
        assertThat(stored.path("enabled").asBoolean()).isTrue();
        assertThat(stored.path("knownProviderAlias").asText()).isEqualTo("mock");
        assertThat(stored.path("salesforceDomain").isNull()).isTrue();
        // Element 0 of the site's admin log is expected to describe the update that was just made.
        assertThat(json(get("adminLog?siteId=" + site)).get(0).path("message").asText())
                .startsWith("Updated OpenID Connect configuration");

        // The flag is sent as the JSON text true, and the reply carries the updated configuration
        // with the flag set.
        assertThat(json(post("oidc/setAllowEmbeddedAuthentication?siteId=" + site, "true"))
                .path("allowEmbeddedAuthentication").asBoolean()).isTrue();

        UUID target = UUID.randomUUID();
        ResponseEntity<String> moved = post("oidc/move?sourceSiteId=" + site + "&targetSiteId=" + target, null);
        // A successful move answers 301, and its Location points at the configuration under the
        // target id.
        assertThat(moved.getStatusCodeValue()).isEqualTo(301);
        assertThat(moved.getHeaders().getLocation()).hasToString(API + "oidc?siteId=" + target);
        // After the move nothing remains under the source id, and the target holds both the alias
        // and the flag set before the move.
        assertThat(get("oidc?siteId=" + site).getStatusCodeValue()).isEqualTo(404);
        JsonNode movedConfiguration = json(get("oidc?siteId=" + target));
        assertThat(movedConfiguration.path("knownProviderAlias").asText()).isEqualTo("mock");
        assertThat(movedConfiguration.path("allowEmbeddedAuthentication").asBoolean()).isTrue();

        // Delete answers 200, and the following 404 and log entry confirm the removal under the
        // target id.
        assertThat(call(HttpMethod.DELETE, "oidc?siteId=" + target, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(get("oidc?siteId=" + target).getStatusCodeValue()).isEqualTo(404);
        assertThat(json(get("adminLog?siteId=" + target)).get(0).path("message").asText())
                .isEqualTo("Deleted OpenID Connect configuration");
    }

    @Test
    void invalidOrMissingConfigurationsAreRefused() {
        UUID site = UUID.randomUUID();
        // The server refuses this body as invalid with 400.
        assertError(call(HttpMethod.PUT, "oidc?siteId=" + site, "{\"enabled\":true,\"salesforceDomain\":\"evil.test\"}"),
                400, "OpenID Connect configuration is invalid");
        // The refused PUT stores nothing, yet it still writes an ERROR entry to the site's admin
        // log.
        assertThat(get("oidc?siteId=" + site).getStatusCodeValue()).isEqualTo(404);
        assertThat(json(get("adminLog?siteId=" + site)).get(0).path("logLevel").asText()).isEqualTo("ERROR");

        // Setting the flag needs an existing configuration, while moving a missing one answers 204
        // instead of an error.
        assertError(post("oidc/setAllowEmbeddedAuthentication?siteId=" + site, "true"), 404, "Site not found.");
        assertThat(post("oidc/move?sourceSiteId=" + site + "&targetSiteId=" + UUID.randomUUID(), null)
                .getStatusCodeValue()).isEqualTo(204);

        // Both sites get a configuration so the move target is taken; the 409 must leave the
        // source configuration in place.
        UUID other = UUID.randomUUID();
        post("oidc?siteId=" + site, null);
        post("oidc?siteId=" + other, null);
        assertError(post("oidc/move?sourceSiteId=" + site + "&targetSiteId=" + other, null),
                409, "Target site already exists");
        assertThat(get("oidc?siteId=" + site).getStatusCodeValue()).isEqualTo(200);
    }
}
