/*
 * Exercises the private API's bulk operations and its access rule. It stores and deletes remote SP
 * metadata, downloads a backup, clears all data and restores it from that download, mints a
 * one-time login URL and redeems it, and checks that callers from an address the server does not
 * accept are refused. Backup and restore use the shared site from site(), so its generated key
 * appears in the dump. JSON lists are compared as sets of elements because the restored lists need
 * not keep their original order.
 */
package com.elverel.sitesaml.webapp.onprem.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Remote SP descriptors, backup, restore and clear, minting login tokens, and who may call the private
 * API.
 */
class PrivateApiTest extends AbstractAdminApiTest {

    /**
     * Minimal SP metadata with an entity id and one POST assertion consumer service, and no keys.
     */
    private static final String SP_METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " entityID=\"https://sp.test/metadata\"><md:SPSSODescriptor"
            + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:AssertionConsumerService"
            + " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://sp.test/acs\" index=\"0\"/>"
            + "</md:SPSSODescriptor></md:EntityDescriptor>";

    @Test
    void storeListAndDeleteSpDescriptors() {
        ResponseEntity<String> created = post("entityDescriptor", xml(SP_METADATA));
        // The created descriptor answers 201 with a Location whose query holds the URL-encoded
        // entity id; the same Location is used later to delete it.
        assertThat(created.getStatusCodeValue()).isEqualTo(201);
        assertThat(created.getHeaders().getLocation())
                .hasToString(API + "entityDescriptor?entityId=https%3A%2F%2Fsp.test%2Fmetadata");
        assertThat(json(get("entityDescriptor")).toString()).contains("https://sp.test/acs");

        // Truncated XML is rejected with 400.
        assertThat(post("entityDescriptor", xml("<md:EntityDescriptor")).getStatusCodeValue()).isEqualTo(400);

        // Delete goes through the raw template with the returned URI and answers 204, after which
        // the entity id is gone from the list.
        assertThat(m_rest.exchange(created.getHeaders().getLocation(), HttpMethod.DELETE, null, String.class)
                .getStatusCodeValue()).isEqualTo(204);
        assertThat(json(get("entityDescriptor")).toString()).doesNotContain("https://sp.test/metadata");
    }

    @Test
    void backupClearAndRestore() throws Exception {
        UUID site = site();
        UUID user = UUID.randomUUID();
        // The site gets an OIDC configuration and a user, so each of the three backup lists has an
        // entry to look for.
        assertThat(call(HttpMethod.PUT, "oidc?siteId=" + site, "{\"enabled\":true,\"knownProviderAlias\":\"mock\"}")
                .getStatusCodeValue()).isEqualTo(200);
        call(HttpMethod.PUT, "userConfiguration", "[{\"userId\":\"" + user + "\",\"userName\":\"carol@example.test\","
                + "\"siteId\":\"" + site + "\",\"authenticationType\":\"OIDC\"}]");
        // Kept so the configuration read after the restore can be compared with it.
        JsonNode configuration = json(get("siteConfiguration?siteId=" + site));

        ResponseEntity<String> download = get("backup");
        // The backup is served as an attachment, and this same body is uploaded again below.
        assertThat(download.getHeaders().getFirst("Content-Disposition"))
                .isEqualTo("attachment; filename=\"sitesaml_backup_localhost.json\"");
        JsonNode backup = json(download);
        assertThat(ids(backup.path("sites"))).contains(site.toString());
        assertThat(ids(backup.path("oidcConfigurations"))).contains(site.toString());
        assertThat(ids(backup.path("users"))).contains(user.toString());
        // The dump holds the site's private key in PEM form, so a restore brings back the same SP
        // key.
        assertThat(backup.path("sites").toString()).contains("BEGIN RSA PRIVATE KEY");

        // Clear answers 204, and a fresh backup with empty lists shows that everything was
        // removed.
        assertThat(post("clear", null).getStatusCodeValue()).isEqualTo(204);
        assertThat(get("siteConfiguration?siteId=" + site).getStatusCodeValue()).isEqualTo(404);
        JsonNode empty = json(get("backup"));
        assertThat(empty.path("sites")).isEmpty();
        assertThat(empty.path("oidcConfigurations")).isEmpty();
        assertThat(empty.path("users")).isEmpty();

        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        // Giving the resource a file name makes the multipart part a file upload under the field
        // name backup.
        upload.add("backup", new ByteArrayResource(download.getBody().getBytes("UTF-8")) {
            @Override
            public String getFilename() {
                return "backup.json";
            }
        });
        assertThat(post("backup", upload).getStatusCodeValue()).isEqualTo(204);
        // The restore must reproduce the site's configuration exactly, and each list must hold the
        // same elements as before the clear, in any order.
        assertThat(json(get("siteConfiguration?siteId=" + site))).isEqualTo(configuration);
        JsonNode restored = json(get("backup"));
        for (String list : new String[] {"sites", "oidcConfigurations", "users"}) {
            assertThat(elements(restored.path(list))).isEqualTo(elements(backup.path(list)));
        }
    }

    @Test
    void mintLoginToken() {
        // The site id is random, so minting a token does not need an existing site.
        String userDetails = "{\"authenticatedBy\":\"admin\",\"externalAttributes\":{},\"siteId\":\"" + UUID.randomUUID()
                + "\",\"authenticationType\":\"SAML\",\"tableauUserData\":{\"userName\":\"dave@example.test\"}}";
        ResponseEntity<String> minted = post("loginToken", userDetails);
        assertThat(minted.getStatusCodeValue()).isEqualTo(201);
        URI location = minted.getHeaders().getLocation();
        // Location carries a UUID id and a password of 22 URL-safe characters plus ==, which is 24
        // base64 characters, or 16 bytes.
        assertThat(location.toString()).matches(BASE_URL + "/public/loginToken/token\\?id=[-0-9a-f]{36}&password=[-_A-Za-z0-9]{22}==");
        Instant expires = ZonedDateTime.parse(minted.getHeaders().getFirst("Expires"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        // The Expires header is parsed as an RFC 1123 date and must lie 14 to 15 minutes ahead,
        // which allows for the time spent since minting.
        assertThat(Duration.between(Instant.now(), expires)).isBetween(Duration.ofMinutes(14), Duration.ofMinutes(15));

        // the token is stored: redeeming it logs the user in
        ResponseEntity<String> redeemed = m_rest.getForEntity(location, String.class);
        // Redeeming the stored token answers 302 to the public login page.
        assertThat(redeemed.getStatusCodeValue()).isEqualTo(302);
        assertThat(redeemed.getHeaders().getLocation()).hasToString(BASE_URL + "/public/login");

        // A body with an empty authenticatedBy is refused with 400 and an empty displayable
        // message.
        assertError(post("loginToken", "{\"authenticatedBy\":\"\"}"), 400, "");
    }

    @Test
    void onlyAllowedAddressesReachThePrivateApi() throws Exception {
        // 127.0.0.2 is loopback but does not match sitesaml.privateIpRegex
        RequestConfig otherAddress = RequestConfig.custom().setLocalAddress(InetAddress.getByName("127.0.0.2")).build();
        // The client is bound to a second loopback address, which the server sees as the caller.
        // The private API paths then answer 403 with a JSON error body, while the management
        // health endpoint still answers 200.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(otherAddress).build()) {
            for (String path : new String[] {"/private/api/backup", "/private/api/oidc/knownProviderAliases"}) {
                HttpGet request = new HttpGet("http://127.0.0.1:" + PORT + path);
                request.setHeader("Accept", "application/json");
                try (CloseableHttpResponse response = client.execute(request)) {
                    assertThat(response.getStatusLine().getStatusCode()).isEqualTo(403);
                    assertThat(JSON.readTree(EntityUtils.toString(response.getEntity())).path("status").asInt()).isEqualTo(403);
                }
            }
            try (CloseableHttpResponse health = client.execute(new HttpGet("http://127.0.0.1:" + PORT + "/private/management/health"))) {
                assertThat(health.getStatusLine().getStatusCode()).isEqualTo(200);
            }
        }
        // The default client, calling from the usual loopback address, still reaches the same
        // path.
        assertThat(get("oidc/knownProviderAliases").getStatusCodeValue()).isEqualTo(200);
    }

    /**
     * Collects the id field of every element of a JSON array, ignoring order and duplicates.
     */
    private static Set<String> ids(JsonNode list) {
        Set<String> ids = new HashSet<>();
        list.forEach(element -> ids.add(element.path("id").asText()));
        return ids;
    }

    /**
     * JsonNode equality is structural, so arrays with the same elements in a different order give
     * equal sets, and duplicate elements collapse into one.
     */
    private static Set<JsonNode> elements(JsonNode list) {
        Set<JsonNode> elements = new HashSet<>();
        list.forEach(elements::add);
        return elements;
    }
}
