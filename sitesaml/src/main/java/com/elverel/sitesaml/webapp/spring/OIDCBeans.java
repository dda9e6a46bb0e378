/*
 * Defines the beans used for OIDC login: a service that turns OIDC logins into site users, a
 * configuration service, a JWT decoder factory and an authorization request resolver. The resolver
 * wraps Spring's default resolver and, when the request has an email parameter, forwards its value
 * to the provider as login_hint.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.webapp.SiteOIDCUserDetailsService;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.oidc.SiteOIDCConfigurationService;

import java.time.Clock;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;

@Configuration
public class OIDCBeans {

    @Bean
    public SiteOIDCUserDetailsService oidcAuthenticationTranslator(Clock clock, ISiteSAMLUserDao userStorage,
                                                                   ApplicationEventPublisher applicationEventPublisher) {
        // Receives the clock, the user store and the event publisher, which it needs to turn OIDC
        // identities into site users.
        return new SiteOIDCUserDetailsService(clock, userStorage, applicationEventPublisher);
    }

    @Bean
    public SiteOIDCConfigurationService oidcConfigurationService(ISiteOIDCConfigurationDao storage,
                                                                 SiteSAMLConfig config,
                                                                 @Autowired(required = false) OAuth2ClientProperties springOauthClientConfig) {
        // The client properties exist only when Spring Boot's OAuth2 client configuration is
        // present. An empty instance stands in otherwise, so the service always receives a
        // non-null object.
        if (springOauthClientConfig == null) {
            springOauthClientConfig = new OAuth2ClientProperties();
        }
        return new SiteOIDCConfigurationService(storage, config, springOauthClientConfig);
    }

    /**
     * Custom JWT decoder factory that does not cache decoders between calls; each call creates a fresh
     * {@link OidcIdTokenDecoderFactory}.
     */
    @Bean
    JwtDecoderFactory<ClientRegistration> nonCachingJwtDecoderFactory() {
        // OidcIdTokenDecoderFactory caches decoders by registration id. Making a new factory for
        // each call means the decoder is always built from the registration as it is now, even if
        // it changed under the same id.
        return clientRegistration -> new OidcIdTokenDecoderFactory().createDecoder(clientRegistration);
    }

    @Bean
    public OAuth2AuthorizationRequestResolver loginHintAuthorizationRequestResolver(
            ClientRegistrationRepository clientRegistrationRepository) {
        return new OAuth2AuthorizationRequestResolver() {
            // Handles authorization requests under /public/oidc/authorize, with the registration
            // id taken from the path or passed in explicitly.
            private final DefaultOAuth2AuthorizationRequestResolver m_defaultResolver =
                    new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, "/public/oidc/authorize");
            private final String EMAIL = "email";

            public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
                // Both resolve methods delegate to the default resolver, then pass its result
                // through the same customize step.
                return customize(request, this.m_defaultResolver.resolve(request));
            }

            public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
                return customize(request, this.m_defaultResolver.resolve(request, clientRegistrationId));
            }

            private OAuth2AuthorizationRequest customize(HttpServletRequest request, OAuth2AuthorizationRequest defaultAuthorizationRequest) {
                // Null means the request is not an authorization request, so the null is passed on
                // unchanged.
                if (defaultAuthorizationRequest == null) {
                    return null;
                }

                String loginHint = request.getParameter(EMAIL);

                // Without an email parameter the default request is used as-is. An empty email
                // string is not null, so it is still sent, as an empty login_hint.
                if (loginHint == null) {
                    return defaultAuthorizationRequest;
                }

                // Builds a copy of the default request with login_hint added to its additional
                // parameters. The value is taken as-is from the email parameter.
                return OAuth2AuthorizationRequest.from(defaultAuthorizationRequest)
                        .additionalParameters(Collections.singletonMap(LOGIN_HINT, loginHint))
                        .build();
            }

            private final String LOGIN_HINT = "login_hint";
        };
    }
}
