/*
 * Spring configuration that wires the SAML stack, logging, request filters and templates. OpenSAML
 * must be initialized before its registry is read, so the parser pool and unmarshaller factory
 * beans depend on openSAMLBootstrap. Beans built from those two, such as ParserAndUnmarshaller and
 * EntityDescriptorMarshaller, inherit that order through their parameters. SiteSAMLConfig supplies
 * the settings for message logging, event filtering and the local IdP certificate and key. Some
 * methods only set static state in other classes: the SiteSAMLAppender event DAO and exclusions,
 * and the clock used by SAMLUtils.
 */
package com.elverel.sitesaml.webapp.spring;

import com.newrelic.api.agent.NewRelic;
import com.vallalor.opensaml.AuthnRequestReceiver;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.impl.ParserAndUnmarshallerImpl;
import com.vallalor.opensaml.impl.UserSessionImpl;
import com.vallalor.opensaml.util.SAMLUtils;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.core.util.JSONUtils;
import com.elverel.sitesaml.webapp.ReauthAuthenticationProvider;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextFilter;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLMessageSender;
import com.elverel.sitesaml.webapp.filter.LoggerContextFilter;
import com.elverel.sitesaml.webapp.filter.RejectInvalidRequestsFilter;
import com.elverel.sitesaml.webapp.logback.SiteSAMLAppender;
import com.elverel.sitesaml.webapp.oidc.SiteOIDCConfigurationService;
import com.elverel.sitesaml.webapp.saml.SiteSAMLMessageLogger;
import com.elverel.sitesaml.webapp.util.SpringBootUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;

import net.shibboleth.utilities.java.support.xml.ParserPool;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Configuration
public class ApplicationContext {
	private static final Logger log = LoggerFactory.getLogger(ApplicationContext.class);

	// === Configuration === //

	@Autowired
	private SiteSAMLConfig m_config;

	/**
	 * Optional: stays null when no bean named easySslContext exists.
	 */
	@Autowired(required = false)
	@Qualifier("easySslContext")
	private SSLContext m_sslContext;

	@Autowired
	public void logApplicationEnvironment(Environment e) {
		log.info("Spring environment: " + e);
	}

	// =============== //
	// === OpenSAML === //
	// =============== //

	@Bean(name = "openSAMLBootstrap")
	public Object openSAMLBootstrap() throws InitializationException {
		// Fills the OpenSAML configuration registry. The returned object only gives this step a
		// bean name that other beans can list in @DependsOn.
		InitializationService.initialize();
		return new Object();
	}

	@Bean
	@DependsOn("openSAMLBootstrap")
	public UnmarshallerFactory unmarshallerFactory() {
		// Read from the registry that openSAMLBootstrap fills, hence the @DependsOn.
		return XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
	}

	@Bean
	public LogoutSuccessHandler logoutSuccessHandler() {
		SimpleUrlLogoutSuccessHandler handler = new SimpleUrlLogoutSuccessHandler();
		// After logout, every user is sent to the login page.
		handler.setDefaultTargetUrl("/public/login");

		// Use the configured target url instead of the referer header
		handler.setUseReferer(false);
		return handler;
	}

	@Bean
	public org.apache.velocity.app.VelocityEngine velocityEngine() {
		return net.shibboleth.utilities.java.support.velocity.VelocityEngine.newVelocityEngine();
	}

	@Bean
	@DependsOn("openSAMLBootstrap")
	public ParserPool parserPool() {
		return XMLObjectProviderRegistrySupport.getParserPool();
	}

	@Bean
	public ParserAndUnmarshaller parserAndUnmarshaller(ParserPool parserPool, UnmarshallerFactory unmarshallerFactory) {
		// Taking the parser pool and unmarshaller factory as parameters makes Spring create them
		// first, and so run the OpenSAML initialization before this bean.
		return new ParserAndUnmarshallerImpl(parserPool, unmarshallerFactory);
	}

	@Bean
	public MessageLogger samlLogger(ApplicationEventPublisher applicationEventPublisher) {
		SiteSAMLMessageLogger logger = new SiteSAMLMessageLogger(applicationEventPublisher);
		// Whether XML signatures are redacted in logged SAML messages comes from configuration.
		logger.setRedactXMLSignatures(m_config.getRedactXMLSignatures());
		return logger;
	}

	@Bean
	public MessageSender samlMessageSender(org.apache.velocity.app.VelocityEngine velocityEngine,
			CacheBuster cacheBuster) {
		return new SiteSAMLMessageSender(velocityEngine, m_config, cacheBuster);
	}

	@Bean(name = "ensureLoggingIsConfigured")
	public Object ensureLoggingIsConfigured(ISiteSAMLEventDao dao) {
		// This is a shared resource. Filtering is also global, not for specific
		// site
		Set<String> excludeEventsFromSites = new HashSet<>();
		excludeEventsFromSites.add(m_config.getDefaultIdentityProviderAlias().toString());
		SiteSAMLAppender.setSiteSAMLEventDaoForAllInstances(dao);
		SiteSAMLAppender.setExcludeEventsFromSitesForAllInstances(excludeEventsFromSites);
		// A plain object is returned so this setup runs as a named bean when the context starts.
		return new Object();
	}

	@Bean
	public FilterRegistrationBean<LoggerContextFilter> loggerContextFilter(
			SiteSAMLMetadataGenerator metadataGenerator) {
		// Ordered first among the filters and registered for every dispatcher type, so it also
		// runs on error, forward and include dispatches.
		return SpringBootUtils.filterRegistration(
				new LoggerContextFilter(metadataGenerator), Ordered.HIGHEST_PRECEDENCE, EnumSet.allOf(DispatcherType.class));
	}

	@Bean
	public FilterRegistrationBean<RejectInvalidRequestsFilter> rejectInvalidRequestsFilter() {
		// HIGHEST_PRECEDENCE + 1 places this filter directly after loggerContextFilter, because
		// lower order values run first.
		return SpringBootUtils.filterRegistration(
				new RejectInvalidRequestsFilter(), Ordered.HIGHEST_PRECEDENCE + 1);
	}

	// FreeMarker: template engine
	@Bean
	public FreeMarkerConfigurer freeMarkerConfigurer(CacheBuster cacheBuster,
			ContentSecurityPolicyBeans.ContentSecurityPolicyHelper cspHelper) {
		// Each entry becomes a variable of that name in every template. For example, CacheBuster
		// exposes the version and its hash, and CSP exposes the policy helper.
		Map<String, Object> sharedVariables = new HashMap<String, Object>();
		sharedVariables.put("NewRelic", new NewRelic());
		sharedVariables.put("CacheBuster", cacheBuster);
		sharedVariables.put("JSONUtils", new JSONUtils());
		sharedVariables.put("CSP", cspHelper);
		FreeMarkerConfigurer config = new FreeMarkerConfigurer();
		config.setFreemarkerVariables(sharedVariables);
		config.setTemplateLoaderPath("classpath:/templates");

		// Load templates through the resource loader rather than the file system
		config.setPreferFileSystemAccess(false);
		return config;
	}

	@Configuration
	static class SiteSAMLAuthenticationContextResolverConfiguration implements WebMvcConfigurer {
		@Override
		public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
			argumentResolvers.add(new SiteSAMLAuthenticationContextFilter.SiteSAMLAuthenticationContextResolver());
		}

		@Bean
		public SiteSAMLAuthenticationContextFilter authenticationContextFilter(
				AuthnRequestReceiver authnRequestReceiver, SiteSAMLConfigurationService siteConfigurationService,
				SiteOIDCConfigurationService siteOIDCConfigurationService, ParserPool parserPool) {
			SiteSAMLAuthenticationContextFilter filter = new SiteSAMLAuthenticationContextFilter(authnRequestReceiver,
					siteConfigurationService, siteOIDCConfigurationService, parserPool);
			// The filter handles only requests to the SSO endpoint path.
			filter.setFilterProcessesUrls("/public/idp/SSO");
			return filter;
		}

	}

	@Bean
	public ReauthAuthenticationProvider reauthAuthenticationProvider() {
		return new ReauthAuthenticationProvider();
	}

	@Bean
	public EntityDescriptorMarshaller getEntityDescriptorMarshaller(ParserPool parserPool,
			UnmarshallerFactory unmarshallerFactory) {
		return new EntityDescriptorMarshaller(parserPool, unmarshallerFactory);
	}

	@Bean(name = "localIdPCertificate")
	public X509Certificate localIdPCertificate() throws IOException {
		// Reads the whole configured resource as UTF-8 text before parsing it as PEM.
		String pem = new String(FileCopyUtils.copyToByteArray(m_config.getLocalIdPCertificate().getInputStream()),
				StandardCharsets.UTF_8);
		X509Certificate certificate = CryptoUtils.readCertificateFromPem(pem);

		// A null result is returned as the bean value instead of failing startup, so anything that
		// uses localIdPCertificate must allow null.
		if (certificate == null) {
			log.info(
					"The 'localIdPCertificate' bean is null because the 'sitesaml.localIdPCertificate' config key is not set");
		}

		return certificate;
	}

	@Bean(name = "localIdPPrivateKey")
	public PrivateKey localIdPPrivateKey() throws IOException {
		String pem = new String(FileCopyUtils.copyToByteArray(m_config.getLocalIdPPrivateKey().getInputStream()),
				StandardCharsets.UTF_8);

		// The "pair" here just means "encryption pair" (public + private key).
		// We only want the private key.
		PrivateKey privateKey = CryptoUtils.readKeyPairFromPem(pem).getPrivate();

		// As with the certificate, a null key is returned rather than stopping startup.
		if (privateKey == null) {
			log.info(
					"The 'localIdPPrivateKey' bean is null because the 'sitesaml.localIdPPrivateKey' config key is not set");
		}

		return privateKey;
	}

	@Autowired
	public void injectClockIntoSAMLLibraries(Clock clock) {
		SAMLUtils.setClock(clock);
	}

	@Bean
	public UserSessionMapper samlMessageStorageFactory() {
		// HTTP-session-backed message storage with a size limit of 10
		return UserSessionImpl.limitedHttpSessionStorage(10);
	}
}
