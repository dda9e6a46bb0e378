/*
 * Sets up Spring Security for the web app: SAML assertion-consumer and single-logout services, the
 * shared login success and failure handlers, a request cache, and the HTTP filter chain.
 * GlobalAuthenticationConfiguration puts every AuthenticationProvider bean into the global
 * AuthenticationManager. ApplicationSecurity then builds the chain. A wrapper for legacy SAML
 * endpoints runs before RequestCacheAwareFilter, and the SAML, authentication-context and
 * frame-options filters run after it. Private paths are authenticated by X.509 client certificates
 * or by a remote-address regex. Filters that are also beans get disabled servlet registrations, so
 * each runs only inside the security chain.
 */
package com.elverel.sitesaml.webapp.spring;

import com.vallalor.opensaml.AuthnRequestSender;
import com.vallalor.opensaml.LocalAssertionConsumerService;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.ResponseReceiver;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.SingleLogoutHandler;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.impl.LocalAssertionConsumerServiceImpl;
import com.vallalor.opensaml.impl.LocalSingleLogoutServiceImpl;
import com.vallalor.opensaml.impl.SingleLogoutHandlerImpl;
import com.elverel.sitesaml.shared.controller.Constants;
import com.elverel.sitesaml.webapp.LegacySAMLRequestWrapper;
import com.elverel.sitesaml.webapp.RequestWrappingFilter;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextFilter;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationFailureHandler;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationSuccessHandler;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.filter.SiteSAMLFrameOptionsFilter;
import com.elverel.sitesaml.webapp.saml.SAMLEntryPoint;
import com.elverel.sitesaml.webapp.saml.SAMLProcessingFilter;
import com.elverel.sitesaml.webapp.spring.security.CustomHttpSessionRequestCache;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedCredentialsNotFoundException;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.RequestCacheAwareFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SecurityConfiguration.class);

    /**
     * Matches top-level paths that start with /private, such as /private itself, plus everything
     * under /private/. The same matcher drives the context repository, the API_USER role rule and
     * the IP filter below.
     */
    public static final RequestMatcher PRIVATE_REQUEST_MATCHER =
            new OrRequestMatcher(
                    new AntPathRequestMatcher("/private*"),
                    new AntPathRequestMatcher("/private/**"));

    /**
     * The health path lies inside PRIVATE_REQUEST_MATCHER, so its permitAll rule must be
     * registered before the private hasRole rule, because the first matching rule wins. It is also
     * left out of the HTTPS redirect.
     */
    private static final RequestMatcher HEALTH_REQUEST_MATCHER =
            new AntPathRequestMatcher("/private/management/health");

    /**
     * Given to both the assertion-consumer service and the single-logout service as their
     * preferred binding.
     */
    private static final String PREFERRED_SAML_BINDING =
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /**
     * Used only by the single-logout pairing mapper, to derive a site ID from an SP entity ID.
     */
    @Autowired
    SiteSAMLMetadataGenerator m_spMetadataGenerator;

    /**
     * Always pairs with the local-SP context provider. The clock skew comes from config in whole
     * seconds, so a value of 120 allows two minutes, and AuthnRequest signing is forced on
     * whatever the per-partner setting says.
     */
    @Bean
    public LocalAssertionConsumerService localAssertionConsumerService(
            SiteSAMLConfig config, MessageLogger samlLogger, ParserAndUnmarshaller parserAndUnmarshaller,
            MessageSender messageSender, @Qualifier("contextProviderForLocalSP") SAMLPairingMapper pairingMapper,
            UserSessionMapper samlMessageStorage) {
        LocalAssertionConsumerServiceImpl localACS =
                new LocalAssertionConsumerServiceImpl(samlLogger,
                        parserAndUnmarshaller, messageSender, pairingMapper, samlMessageStorage);
        localACS.setMaxClockSkew(Duration.ofSeconds(config.getResponseSkewSeconds()));
        localACS.setSignAuthnRequestsOverride(true);
        localACS.setPreferredBinding(PREFERRED_SAML_BINDING);
        return localACS;
    }

    /**
     * One logout service handles both the SP side and the IdP side of this app. The lambda below
     * picks the SP or IdP pairing mapper for each request and then delegates to it.
     */
    @Bean SingleLogoutHandler singleLogoutHandler(MessageLogger messageLogger,
                                                  ParserAndUnmarshaller parserAndUnmarshaller,
                                                  MessageSender messageSender,
                                                  UserSessionMapper userSessionMapper,
                                                  LogoutSuccessHandler logoutSuccessHandler,
                                                  @Qualifier("contextProviderForLocalSP") SAMLPairingMapper spPairingMapper,
                                                  @Qualifier("contextProviderForLocalIdP") SAMLPairingMapper idpPairingMapper)  {
        // The local entity ID decides first. For example, an ID containing /public/sp/metadata
        // selects the SP mapper and also stores the site ID on the request for later code. When
        // the ID is null, the request URI prefix decides instead, e.g. /public/idp/SLO selects the
        // IdP mapper.
        SAMLPairingMapper pairingMapper = (httpRequest, localEntityId, remoteEntityId) -> {
            SAMLPairingMapper pairingMapperToUse = null;
            String requestURI = httpRequest.getRequestURI();
            if (localEntityId != null) {
                // The SP check comes first, so an ID that contains both markers is treated as SP.
                if (localEntityId.contains("/public/sp/metadata")) {
                    String siteId = m_spMetadataGenerator.getSiteId(localEntityId);
                    httpRequest.setAttribute(Constants.SITE_ID_REQUEST_ATTRIBUTE_NAME, siteId);
                    pairingMapperToUse = spPairingMapper;
                } else if (localEntityId.contains("/public/idp/metadata")) {
                    pairingMapperToUse = idpPairingMapper;
                } else {
                    // A non-null entity ID that names neither side fails here at once; the URI
                    // fallback is never tried.
                    throw new RuntimeException(
                            "Local entity ID " + localEntityId + " doesn't match either SP or IdP entity IDs");
                }
            } else if (requestURI.startsWith("/public/sp/SLO")) {
                pairingMapperToUse = spPairingMapper;
            } else if (requestURI.startsWith("/public/idp/SLO")) {
                        pairingMapperToUse = idpPairingMapper;
            }
            // Reached when the entity ID is null and the URI is under neither SLO endpoint.
            if (pairingMapperToUse == null) {
                throw new RuntimeException("Request URI " + requestURI + " doesn't match either SP or IdP SLO endpoints");
            }
            return pairingMapperToUse.apply(httpRequest, localEntityId, remoteEntityId);
        };

        LocalSingleLogoutServiceImpl localSingleLogoutService = new LocalSingleLogoutServiceImpl(messageLogger,
                parserAndUnmarshaller, messageSender, pairingMapper, userSessionMapper);
        localSingleLogoutService.setPreferredBinding(PREFERRED_SAML_BINDING);

        // When the logout workflow finishes, it ends in the same success handler as a normal
        // logout, with a null Authentication. @SneakyThrows lets the handler's checked IOException
        // and ServletException pass out of a method that doesn't declare them.
        return new SingleLogoutHandlerImpl(userSessionMapper, localSingleLogoutService) {
            @Override
            @SneakyThrows
            protected void onSingleLogoutWorkflowCompleted(HttpServletRequest request, HttpServletResponse response) {
                logoutSuccessHandler.onLogoutSuccess(request, response, null);
            }
        };
    }

    /**
     * This one instance is reused by the failure handler and as the filter for /public/sp/login in
     * samlFilter.
     */
    @Bean
    public SAMLEntryPoint samlEntryPoint(
            AuthnRequestSender authnRequestSender) {
        return new SAMLEntryPoint(authnRequestSender);
    }

    /**
     * Created only when login-token.enabled is set to something other than false, and no other
     * bean of this type exists. Otherwise the optional field in ApplicationSecurity stays null and
     * the filter is never added.
     */
    @Bean
    @ConditionalOnProperty("login-token.enabled")
    @ConditionalOnMissingBean(LoginTokenAuthenticationFilter.class)
    public LoginTokenAuthenticationFilter loginTokenAuthenticationFilter() {
        return new LoginTokenAuthenticationFilter();
    }

    /**
     * The handler gets the external URL with /public/login appended. An external URL ending in a
     * slash would give a doubled slash. The bean is replaced by any other
     * AuthenticationSuccessHandler bean.
     */
    @Bean
    @ConditionalOnMissingBean(AuthenticationSuccessHandler.class)
    public AuthenticationSuccessHandler authenticationSuccessHandler(SiteSAMLConfig config) {
        return new SiteSAMLAuthenticationSuccessHandler(config.getExternalUrl() + "/public/login");
    }

    /**
     * Form login, OIDC login and SAML processing all share this handler.
     */
    @Bean
    public AuthenticationFailureHandler authenticationFailureHandler(
            SAMLEntryPoint entryPoint, ApplicationEventPublisher applicationEventPublisher) {
        return new SiteSAMLAuthenticationFailureHandler(entryPoint, applicationEventPublisher);
    }

    /**
     * Installed through http.requestCache() below.
     */
    @Bean
    public RequestCache requestCache() {
        return new CustomHttpSessionRequestCache();
    }

    /**
     * Integer.MIN_VALUE orders this configurer ahead of other global authentication configurers.
     */
    @Order(Integer.MIN_VALUE)
    @Component
    static class GlobalAuthenticationConfiguration extends GlobalAuthenticationConfigurerAdapter {
        /**
         * Every AuthenticationProvider bean in the context, in Spring's bean order. That order is
         * also the order in which the manager tries them.
         */
        @Autowired
        private List<AuthenticationProvider> m_authProviders;

        @Override
        public void configure(AuthenticationManagerBuilder auth) throws Exception {
            m_authProviders.forEach( authProvider -> {
                log.info("Registering AuthenticationProvider {}", authProvider);
                auth.authenticationProvider(authProvider);
            });
            // Credentials are removed from the Authentication once authentication succeeds, so
            // passwords are not kept in the security context.
            auth.eraseCredentials(true);
        }
    }


    @Configuration
    static class ApplicationSecurity extends WebSecurityConfigurerAdapter {
        /**
         * hasRole adds the ROLE_ prefix itself, so the matching authorities below are built with
         * ROLE_ written out.
         */
        private final static String PRIVATE_REQUEST_REQUIRED_ROLE     = "API_USER";
        private final static String RESET_VAAS_VERIFIER_REQUEST_REQUIRED_ROLE = "RESET_VAAS_VERIFIER_API_USER";
        private final static List<GrantedAuthority> PRIVATE_REQUEST_GRANTED_AUTHORITIES =
                Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + PRIVATE_REQUEST_REQUIRED_ROLE));

        @Autowired private SiteSAMLAuthenticationEntryPoint m_siteSAMLAuthenticationEntryPoint;

        @Autowired private SAMLEntryPoint m_samlEntryPointFilter;

        /**
         * The manager comes from this class's own authenticationManagerBean. A lazy proxy avoids a
         * circular dependency while this configurer is being created.
         */
        @Lazy
        @Autowired private AuthenticationManager m_authenticationManager;
        @Autowired private AuthenticationSuccessHandler m_authenticationSuccessHandler;
        @Autowired private AuthenticationFailureHandler m_authenticationFailureHandler;
        @Autowired private SiteSAMLAuthenticationContextFilter m_authenticationContextFilter;

        @Autowired private RequestCache m_requestCache;

        @Autowired private LogoutSuccessHandler m_logoutSuccessHandler;
        @Autowired private SingleLogoutHandler m_singleLogoutHandler;
        @Autowired private ApplicationEventPublisher m_applicationEventPublisher;
        /**
         * Null unless the login-token filter bean exists.
         */
        @Autowired(required=false) private LoginTokenAuthenticationFilter m_loginTokenAuthenticationFilter;

        @Autowired private ClientRegistrationRepository m_oidcClientRegistrationRepository;
        @Autowired private OAuth2AuthorizationRequestResolver m_customAuthorizationRequestResolver;

        @Autowired private SiteSAMLConfig m_config;
        /**
         * The real plain-HTTP port. It is mapped to 443 alongside the default port 80 when HTTPS
         * redirects are on.
         */
        @Value("${local.server.http_port:80}")
        private int m_httpPort;

        @Autowired private ResponseReceiver m_samlResponseReceiver;
        @Autowired private SiteSAMLUserDetailsService m_userDetailsService;

        /**
         * Certificate names that also get the reset-verifier role. The lookup checks for null
         * before using the list.
         */
        @Value("${mfa.resetVaasVerifiersClientNames:}")
        private List<String> m_resetVaasVerifiersClientNames;

        /**
         * These static asset paths skip the security filter chain entirely, so they get no
         * authentication, headers or CSRF handling.
         */
        @Override
        public void configure(WebSecurity web) throws Exception {
            web.ignoring()
                    .antMatchers("/apple-touch-icon-precomposed.png")
                    .antMatchers("/apple-touch-icon.png")
                    .antMatchers("/browserconfig.xml")
                    .antMatchers("/favicon.ico")
                    .antMatchers("/robots.txt")
                    .antMatchers("/webjars/**")
                    .antMatchers("/public/css/**")
                    .antMatchers("/public/font/**")
                    .antMatchers("/public/img/**")
                    .antMatchers("/public/loc/**")
                    .antMatchers("/public/js/**") ;
        }

        @Override protected void configure(HttpSecurity http) throws Exception {
            if(m_config.getRedirectToHttps()) {
                // Every request except the health check is sent to HTTPS, so probes over plain
                // HTTP are not redirected.
                http.requiresChannel().requestMatchers(new NegatedRequestMatcher(HEALTH_REQUEST_MATCHER)).requiresSecure();
                http.portMapper().http(80).mapsTo(443);
                // With m_httpPort 8080, a plain request on 8080 is redirected to port 443 as well,
                // not only requests on 80.
                http.portMapper().http(m_httpPort).mapsTo(443);
            }

            // Replaces the chain's shared SecurityContextRepository with one built from the
            // private matcher.
            http.setSharedObject(SecurityContextRepository.class,
                    new StatelessSecurityContextRepository(PRIVATE_REQUEST_MATCHER));

            http.authorizeRequests().requestMatchers(HEALTH_REQUEST_MATCHER).permitAll();
            // For X.509, the certificate-derived name becomes the username, with an empty password
            // and authorities from grantAuthoritiesByPrivateRequestToken.
            http.authorizeRequests().requestMatchers(PRIVATE_REQUEST_MATCHER).hasRole(PRIVATE_REQUEST_REQUIRED_ROLE).and()
                    .x509().authenticationUserDetailsService(token -> new User(token.getName(), "",
                            grantAuthoritiesByPrivateRequestToken(token.getName())));

            http.requestCache().requestCache(m_requestCache);
            http.exceptionHandling().authenticationEntryPoint(m_siteSAMLAuthenticationEntryPoint);
            // Runs before the request cache filter, so saved-request handling and the SAML filters
            // later in the chain see the wrapped request.
            http.addFilterBefore(legacySAMLRequestWrappingFilter(), RequestCacheAwareFilter.class);
            // Both this filter and the context filter are anchored after RequestCacheAwareFilter.
            // The frame-options filter is then placed after the context filter's class.
            http.addFilterAfter(samlFilter(), RequestCacheAwareFilter.class);
            http.addFilterAfter(m_authenticationContextFilter, RequestCacheAwareFilter.class);
            http.addFilterAfter(new SiteSAMLFrameOptionsFilter(), m_authenticationContextFilter.getClass());

            // The login-token and IP filters both follow the pre-authentication filter position.
            // X.509 certificate extraction is a filter of that kind.
            if(m_loginTokenAuthenticationFilter != null) {
                http.addFilterAfter(m_loginTokenAuthenticationFilter, AbstractPreAuthenticatedProcessingFilter.class);
            }
            // The IP pattern comes from config and is a required constructor argument.
            http.addFilterAfter(new IpWhitelistAuthenticationFilter(
                            PRIVATE_REQUEST_MATCHER,
                            m_config.getPrivateIpRegex(),
                            PRIVATE_REQUEST_GRANTED_AUTHORITIES),
                    AbstractPreAuthenticatedProcessingFilter.class);

            // The login form posts the email and password fields to this URL. Outcomes go to the
            // shared handlers.
            http.formLogin()
                    .loginProcessingUrl("/public/prelogin/sendPassword")
                    .usernameParameter("email")
                    .passwordParameter("password")
                    .successHandler(m_authenticationSuccessHandler)
                    .failureHandler(m_authenticationFailureHandler);

            // OIDC providers redirect back to /public/oidc/login. Outgoing authorization requests
            // are built by the custom resolver.
            http.oauth2Login()
                    .failureHandler(m_authenticationFailureHandler)
                    .successHandler(m_authenticationSuccessHandler)
                    .clientRegistrationRepository(m_oidcClientRegistrationRepository)
                    .redirectionEndpoint().baseUri("/public/oidc/login").and()
                    .authorizationEndpoint()
                    .authorizationRequestResolver(m_customAuthorizationRequestResolver);

            // Logout accepts only POST /public/logout. It deletes the email and siteId cookies but
            // keeps the HTTP session.
            http.logout()
                    .deleteCookies("email", "siteId")
                    .invalidateHttpSession(false)
                    .logoutRequestMatcher(new AntPathRequestMatcher("/public/logout", "POST"))
                    .addLogoutHandler((request, response, authentication) -> {
                        // Unless the request has local=true (any case, e.g. TRUE), SAML single
                        // logout starts before the success handler runs.
                        if (!"true".equalsIgnoreCase(request.getParameter("local"))) {
                            m_singleLogoutHandler.initiateSingleLogout(request, response);
                        }
                    })
                    .logoutSuccessHandler(m_logoutSuccessHandler);

            // CSRF tokens are required only on the logout POST; no other request is checked.
            http.csrf().requireCsrfProtectionMatcher(new AntPathRequestMatcher("/public/logout", "POST"));
            // Spring's own X-Frame-Options header is switched off, while
            // SiteSAMLFrameOptionsFilter is added to the chain above.
            http.headers().frameOptions().disable();
            // Adds a fixed P3P header to every response that passes through the chain.
            http.headers().addHeaderWriter(new StaticHeadersWriter(
                    "P3P",
                    "CP=\"NON\""));
        }

        /**
         * Exposes the manager built from the global configuration as a bean. That lets it be
         * injected lazily into the SAML processing filter.
         */
        @Override
        @Bean
        public AuthenticationManager authenticationManagerBean() throws Exception {
            return super.authenticationManagerBean();
        }

        /**
         * Spring Boot registers every Filter bean with the servlet container by default. A
         * disabled registration stops that, so the filter runs only where this chain places it,
         * not a second time.
         */
        private FilterRegistrationBean<Filter> disableFilter(Filter f) {
            FilterRegistrationBean<Filter> r = new FilterRegistrationBean<Filter>(f);
            r.setEnabled(false);
            return r;
        }

        @Bean
        public FilterRegistrationBean<Filter> samlEntryPointRegistration() {
            return disableFilter(m_samlEntryPointFilter);
        }

        /**
         * AuthenticationContextFilter has it's own way of getting registered.
         */
        @Bean
        public FilterRegistrationBean<Filter> authenticationContextFilterRegistration() {
            return disableFilter(m_authenticationContextFilter);
        }

        /**
         * Exists only alongside the optional login-token filter bean.
         */
        @Bean
        @ConditionalOnBean(LoginTokenAuthenticationFilter.class)
        public FilterRegistrationBean<Filter> configureLoginTokenAuthenticationFilter(LoginTokenAuthenticationFilter f) {
            return disableFilter(f);
        }

        /**
         * Requests to the IdP endpoints and to anything under the SP SSO/SLO paths are wrapped
         * with the external URL. No extra condition is passed as the third argument.
         */
        private RequestWrappingFilter legacySAMLRequestWrappingFilter() {
            return new RequestWrappingFilter(
                    new OrRequestMatcher(new AntPathRequestMatcher("/public/idp/SSO"),
                            new AntPathRequestMatcher("/public/idp/SLO"),
                            new AntPathRequestMatcher("/public/sp/SSO/**"),
                            new AntPathRequestMatcher("/public/sp/SLO/**")),
                    request -> new LegacySAMLRequestWrapper(m_config.getExternalUrl(), request),
                    null);
        }

        /**
         * A new filter is made on each call and is not a bean. That is why afterPropertiesSet is
         * called here by hand: the container will not call it.
         */
        private SAMLProcessingFilter samlProcessingFilter() {
            SAMLProcessingFilter filter = new SAMLProcessingFilter(new AntPathRequestMatcher("/public/sp/SSO/**"),
                    m_samlResponseReceiver, m_userDetailsService);
            filter.setAuthenticationManager(m_authenticationManager);
            filter.setAuthenticationSuccessHandler(m_authenticationSuccessHandler);
            filter.setAuthenticationFailureHandler(m_authenticationFailureHandler);
            filter.setApplicationEventPublisher(m_applicationEventPublisher);
            filter.afterPropertiesSet();
            return filter;
        }

        private Filter samlFilter() {
            List<SecurityFilterChain> filterChains = new ArrayList<>();
            SAMLProcessingFilter samlProcessingFilter = samlProcessingFilter();
            filterChains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/public/sp/SSO/**"),
                    new Filter[] {samlProcessingFilter }));
            filterChains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/public/sp/login"),
                    new Filter[] {m_samlEntryPointFilter}));

            return new FilterChainProxy(filterChains);
        }

        /**
         * A certificate name found in the reset list gets both API_USER and
         * RESET_VAAS_VERIFIER_API_USER. Any other name, or a missing list, gets the shared
         * API_USER-only list.
         */
        private List<GrantedAuthority> grantAuthoritiesByPrivateRequestToken(String tokenName) {
            if(null != m_resetVaasVerifiersClientNames && m_resetVaasVerifiersClientNames.contains(tokenName)) {
                return Arrays.asList(new SimpleGrantedAuthority("ROLE_" + PRIVATE_REQUEST_REQUIRED_ROLE),
                        new SimpleGrantedAuthority("ROLE_" + RESET_VAAS_VERIFIER_REQUEST_REQUIRED_ROLE));
            }

            return PRIVATE_REQUEST_GRANTED_AUTHORITIES;
        }

        /**
         * Pre-authenticates private requests by remote address alone. It grants the given
         * authorities when the address fully matches the configured pattern.
         */
        @Deprecated
        public static class IpWhitelistAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {
            /**
             * The same exception instance is thrown for every rejected address.
             */
            private static final AuthenticationException NOT_WHITELISTED =
                    new PreAuthenticatedCredentialsNotFoundException("IP address is not whitelisted");

            private final RequestMatcher m_requiresAuthenticationRequestMatcher;
            private final Pattern m_ipWhitelist;
            private final List<GrantedAuthority> m_authorities;

            public IpWhitelistAuthenticationFilter(
                    RequestMatcher requiresAuthenticationRequestMatcher,
                    Pattern ipWhitelist, List<GrantedAuthority> authorities) {
                Objects.requireNonNull(requiresAuthenticationRequestMatcher);
                Objects.requireNonNull(ipWhitelist);
                Objects.requireNonNull(authorities);

                m_requiresAuthenticationRequestMatcher = requiresAuthenticationRequestMatcher;
                m_ipWhitelist = ipWhitelist;
                m_authorities = authorities;
                // The manager reads the remote address from the credentials. matches() requires
                // the whole address to fit the pattern, not just part of it. When it doesn't, the
                // exception is handled by the base class. With its default settings the chain then
                // continues, so other mechanisms can still authenticate the request.
                setAuthenticationManager(authentication -> {
                    String remoteAddr = (String) authentication.getCredentials();
                    if (m_ipWhitelist.matcher(remoteAddr).matches()) {
                        logger.info("IP address " + remoteAddr + " is whitelisted, allowing authentication");
                        return new PreAuthenticatedAuthenticationToken(remoteAddr, remoteAddr, m_authorities);
                    } else {
                        logger.info("IP address " + remoteAddr + " is not whitelisted, further authentication is necessary");
                        throw NOT_WHITELISTED;
                    }
                });
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                // Only requests matching the private matcher go through pre-authentication; all
                // others skip straight to the next filter.
                if (m_requiresAuthenticationRequestMatcher.matches((HttpServletRequest) request)) {
                    super.doFilter(request, response, chain);
                } else {
                    chain.doFilter(request, response);
                }
            }

            @Override
            protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
                // Both principal and credentials are the remote address. The credentials copy is
                // the one the manager tests.
                return request.getRemoteAddr();
            }

            @Override
            protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
                return request.getRemoteAddr();
            }
        }
    }
}
