/*
 * Issues login tokens for posted user details. Each token gets a random UUID id, a random URL-safe
 * password and an expiry taken from the injected clock plus the configured time to live. It also
 * wraps the user details in an authentication object. The token is saved through the login-token
 * DAO. The response is 201 with a Location on the public token path that carries the id and
 * password as query parameters, plus an Expires header matching the stored expiry.
 */
package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;
import com.elverel.sitesaml.webapp.spring.config.LoginTokenConfig;

import java.net.URI;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class LoginTokenController
{
    @RequestMapping(
            method = RequestMethod.POST,
            value = "/private/api/loginToken",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> generateLoginToken(@RequestBody SiteSAMLUserDetails userDetails)
    {
        // Generate tokenId
        UUID id = UUID.randomUUID();
        // Generate password
        String password = generatePassword();
        // Store token info
        Instant expiration = m_clock.instant().plusSeconds(m_tokenConfig.getTokenTimeToLiveSeconds());
        // The principal is the user details exactly as posted. The credentials are null and there
        // are no authorities.
        Authentication authentication = new UsernamePasswordAuthenticationToken(userDetails, null, Collections.emptyList());
        // The token is stored before the URL is handed back, so the id and password in the
        // Location already refer to a saved token.
        LoginToken loginToken = new LoginToken(id, authentication, expiration, password);
        m_detailsStorage.createOrUpdate(loginToken);
        // Construct redirect URL and headers
        URI location = UriComponentsBuilder.fromHttpUrl(m_config.getExternalUrl().toString())
                .path("/public/loginToken/token")
                .queryParam("id", id)
                .queryParam("password", password)
                .build()
                .toUri();
        // The Expires header uses the stored expiry rendered as RFC 1123 at UTC, which is the HTTP
        // date format. The header therefore matches what the DAO holds.
        return ResponseEntity.created(location)
            .header("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(loginToken.getExpiration().atZone(ZoneOffset.UTC)))
            .build();
    }

    /**
     * @return {@link LoginToken#getPassword() LoginToken Password}
     */
    private static String generatePassword()
    {
        // 16 random bytes give 128 bits. The padded URL-safe Base64 encoding of 16 bytes is 24
        // characters: 22 significant characters followed by "==".
        byte[] randomBytes = new byte[16];
        SECURE_RANDOM.nextBytes(randomBytes);

        // The RFC 4648 'URL and Filename safe' Base 64 alphabet uses `-` and `_` instead of `+` and `/`,
        // so the password can be put into a URL query parameter
        return Base64.getUrlEncoder().encodeToString(randomBytes);
    }

    /**
     * This reuses the shared SecureRandom from CryptoUtils instead of creating one per call. It is
     * static because generatePassword is static.
     */
    private static final SecureRandom SECURE_RANDOM = CryptoUtils.SECURE_RANDOM;

    @Autowired
    private ILoginTokenDao m_detailsStorage;

    @Autowired
    private SiteSAMLConfig m_config;

    @Autowired
    private LoginTokenConfig m_tokenConfig;

    /**
     * The expiry is computed from this injected clock rather than the system clock directly.
     */
    @Autowired
    private Clock m_clock;
}
