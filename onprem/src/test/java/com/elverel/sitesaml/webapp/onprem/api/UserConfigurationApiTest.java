/*
 * Drives the user configuration API with fresh random ids in every test. Users are PUT as a JSON
 * array built from string templates, then read back by user id, by site and authentication type,
 * or through the existence check, and removed by user or by site. getAuthUserIds derives an id
 * from a site and an email. The copy and move tests compare the id stored with each moved user,
 * read from the backup endpoint, with the id derived for the user's new site.
 */
package com.elverel.sitesaml.webapp.onprem.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The user configuration API.
 */
class UserConfigurationApiTest extends AbstractAdminApiTest {

    @Test
    void putReadAndDeleteUsers() {
        UUID site = UUID.randomUUID();
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        put(user(alice, "Alice@Example.test", site, "SAML"), user(bob, "bob@example.test", site, "OIDC"));

        // Repeated userId parameters select several users at once; the order of the result is not
        // fixed, so the check ignores it.
        assertThat(names(json(get("userConfiguration?userId=" + alice + "&userId=" + bob))))
                .containsExactlyInAnyOrder("Alice@Example.test", "bob@example.test");
        JsonNode saml = json(get("userConfiguration?authenticationType=SAML&siteId=" + site));
        assertThat(names(saml)).containsExactly("Alice@Example.test");
        assertThat(saml.get(0).path("userId").asText()).isEqualTo(alice.toString());
        // The exist endpoint answers with the plain text "true" or "false", not a JSON object.
        assertThat(get("userConfiguration/exist?siteId=" + site).getBody()).isEqualTo("true");

        String authUserId = get("getAuthUserIds?siteId=" + site + "&email=alice@example.test").getBody();
        // The id must be 64 lowercase hexadecimal characters.
        assertThat(authUserId).matches("[0-9a-f]{64}");
        assertThat(get("getAuthUserIds?siteId=" + site + "&email=ALICE@example.test").getBody()).isEqualTo(authUserId);
        assertThat(get("getAuthUserIds?siteId=" + UUID.randomUUID() + "&email=alice@example.test").getBody())
                .isNotEqualTo(authUserId);

        // Deleting bob by user id leaves alice; deleting by site id then removes whatever remains
        // for the site.
        assertThat(call(HttpMethod.DELETE, "userConfiguration?userId=" + bob, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(names(json(get("userConfiguration?userId=" + alice + "&userId=" + bob)))).containsExactly("Alice@Example.test");
        assertThat(call(HttpMethod.DELETE, "userConfiguration?siteId=" + site, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(get("userConfiguration/exist?siteId=" + site).getBody()).isEqualTo("false");
    }

    /**
     * Storing DEFAULT for an existing user removes the user's row instead of updating its type, so
     * the site then reports no users at all.
     */
    @Test
    void defaultRemovesTheUsersRow() {
        UUID site = UUID.randomUUID();
        UUID alice = UUID.randomUUID();
        put(user(alice, "alice@example.test", site, "SAML"));
        put(user(alice, "alice@example.test", site, "DEFAULT"));
        assertThat(json(get("userConfiguration?userId=" + alice))).isEmpty();
        assertThat(get("userConfiguration/exist?siteId=" + site).getBody()).isEqualTo("false");
    }

    /**
     * Copy takes a JSON object that maps each source user id to a new user id. The copied row
     * keeps its name, moves to the target site, and stores an auth user id derived for the target,
     * while the source row is unchanged. Move needs no body. Copying or moving into a site that
     * already has users answers 409.
     */
    @Test
    void copyAndMoveUsers() {
        UUID source = UUID.randomUUID();
        UUID alice = UUID.randomUUID();
        put(user(alice, "alice@example.test", source, "SAML"));

        UUID target = UUID.randomUUID();
        UUID aliceCopy = UUID.randomUUID();
        String copy = "userConfiguration/copy?sourceSiteId=" + source + "&targetSiteId=" + target;
        // The body is {"<alice>":"<aliceCopy>"}, so the copy gets the id chosen here instead of
        // one made by the server.
        assertThat(post(copy, "{\"" + alice + "\":\"" + aliceCopy + "\"}").getStatusCodeValue()).isEqualTo(200);
        JsonNode copied = json(get("userConfiguration?userId=" + aliceCopy));
        assertThat(copied.get(0).path("siteId").asText()).isEqualTo(target.toString());
        assertThat(copied.get(0).path("userName").asText()).isEqualTo("alice@example.test");
        assertThat(storedAuthUserId(aliceCopy)).isEqualTo(get("getAuthUserIds?siteId=" + target + "&email=alice@example.test").getBody());
        assertThat(json(get("userConfiguration?userId=" + alice)).get(0).path("siteId").asText()).isEqualTo(source.toString());
        // The new id is different this time, so the 409 comes only from the target site already
        // holding aliceCopy.
        assertError(post(copy, "{\"" + alice + "\":\"" + UUID.randomUUID() + "\"}"),
                409, "Target site " + target + " already contains users");

        UUID moved = UUID.randomUUID();
        // Move sends no body and keeps the user ids, which is why aliceCopy is looked up again
        // below.
        assertThat(post("userConfiguration/move?sourceSiteId=" + target + "&targetSiteId=" + moved, null)
                .getStatusCodeValue()).isEqualTo(200);
        assertThat(get("userConfiguration/exist?siteId=" + target).getBody()).isEqualTo("false");
        assertThat(json(get("userConfiguration?userId=" + aliceCopy)).get(0).path("siteId").asText())
                .isEqualTo(moved.toString());
        assertThat(storedAuthUserId(aliceCopy)).isEqualTo(get("getAuthUserIds?siteId=" + moved + "&email=alice@example.test").getBody());
        assertError(post("userConfiguration/move?sourceSiteId=" + source + "&targetSiteId=" + moved, null),
                409, "Target site " + moved + " already contains users");
    }

    /**
     * Joins the given JSON objects into one array for a single PUT and requires 200, so a rejected
     * user fails at the put and not at a later read.
     */
    private void put(String... users) {
        assertThat(call(HttpMethod.PUT, "userConfiguration", "[" + String.join(",", users) + "]")
                .getStatusCodeValue()).isEqualTo(200);
    }

    /**
     * The auth user id stored with a user, as the backup shows it.
     */
    private String storedAuthUserId(UUID userId) {
        // Scans the users in the backup for the matching id; when none matches it returns null,
        // and the caller's isEqualTo then fails.
        for (JsonNode user : json(get("backup")).path("users")) {
            if (user.path("id").asText().equals(userId.toString())) {
                return user.path("authUserId").asText();
            }
        }
        return null;
    }

    /**
     * The values go into the JSON unescaped, so the ids and names used here contain no quotes or
     * backslashes.
     */
    private static String user(UUID userId, String userName, UUID siteId, String authenticationType) {
        return String.format("{\"userId\":\"%s\",\"userName\":\"%s\",\"siteId\":\"%s\",\"authenticationType\":\"%s\"}",
                userId, userName, siteId, authenticationType);
    }

    /**
     * Collects the user names in response order; an empty array gives an empty list.
     */
    private static List<String> names(JsonNode users) {
        List<String> names = new ArrayList<>();
        users.forEach(user -> names.add(user.path("userName").asText()));
        return names;
    }
}
