package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.webapp.SiteSAMLConfig;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.HeaderWriterFilter;

/**
 * Spring configuration for CSP stuff.
 */
@SuppressWarnings("SameParameterValue")
@Configuration
public class ContentSecurityPolicyBeans {

    /**
     * The request attribute key shared by the header writer and the helper. Prefixing it with the
     * class name keeps it apart from other attributes.
     */
    private static final String NONCE_REQUEST_ATTRIBUTE = ContentSecurityPolicyBeans.class.getName() + ".nonce";

    // Nonces must be unpredictable, so they come from a cryptographically strong source.
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Supplies the external URL used to build the report-uri directive.
     */
    @Autowired
    private SiteSAMLConfig m_siteSAMLConfig;

    /**
     * Spring binds both flags from properties under the content-security-policy prefix through the
     * setters. Unset flags stay false, so CSP is off by default.
     */
    @ConfigurationProperties("content-security-policy")
    public static class ContentSecurityPolicyConfig {

        private boolean m_reportOnly;
        private boolean m_enabled;

        public boolean isReportOnly() {
            return m_reportOnly;
        }

        public void setReportOnly(boolean reportOnly) {
            m_reportOnly = reportOnly;
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }
    }

    @Bean
    ContentSecurityPolicyConfig contentSecurityPolicyConfig() {
        return new ContentSecurityPolicyConfig();
    }

    /**
     * We add nonces to inline bits of HTML to make sure that executing them is allowed by CSP.  This helper
     * puts those in a place where the HTML can ask for it.
     */
    public static class ContentSecurityPolicyHelper {

        /**
         * Matches '<' followed by a tag name made of letters and hyphens, in any case. Only its
         * first match is used.
         */
        private static final Pattern HTML_TAG = Pattern.compile("<[a-z-]+", Pattern.CASE_INSENSITIVE);

        private final HttpServletRequest m_request;
        private final boolean m_enabled;

        public ContentSecurityPolicyHelper(HttpServletRequest request, boolean enabled) {
            m_request = request;
            m_enabled = enabled;
        }

        /**
         * Returns null when CSP is disabled, so no nonce attribute is ever created in that case.
         */
        public String getNonce() {
            return m_enabled ? ContentSecurityPolicyBeans.getOrCreateNonce(m_request) : null;
        }

        /**
         * Insert a nonce attribute into an HTML tag.
         */
        public String insertNonce(String htmlTag) {
            // With no nonce, or with input that has no tag name (for example plain text), the
            // input is returned unchanged.
            String nonce = getNonce();
            if (nonce == null) {
                return htmlTag;
            }
            Matcher matcher = HTML_TAG.matcher(htmlTag);
            if (!matcher.find()) {
                return htmlTag;
            }
            // The nonce goes straight after the tag name. For example "<script src=x>" with nonce
            // abc becomes "<script nonce="abc" src=x>".
            return htmlTag.substring(0, matcher.end()) +
                   " nonce=\"" + nonce + '"' +
                   htmlTag.substring(matcher.end());
        }
    }

    @Bean
    ContentSecurityPolicyHelper contentSecurityPolicyHelper(ContentSecurityPolicyConfig config, HttpServletRequest request) {
        // The enabled flag is copied once, when the bean is built.
        return new ContentSecurityPolicyHelper(request, config.isEnabled());
    }

    @Bean
    FilterRegistrationBean<HeaderWriterFilter> contentSecurityPolicyFilterRegistration(ContentSecurityPolicyConfig config) {
        // In report-only mode browsers report violations to the report-uri but still load the
        // content.
        String header = config.isReportOnly() ?
                "Content-Security-Policy-Report-Only" :
                "Content-Security-Policy";

        FilterRegistrationBean<HeaderWriterFilter> bean = new FilterRegistrationBean<>(
                new HeaderWriterFilter(Arrays.asList(cspHeaderWriter(header))));

        // The random suffix gives each registration a distinct filter name.
        bean.setName("contentSecurityPolicyFilter-" + UUID.randomUUID());
        bean.setUrlPatterns(Arrays.asList("/public/*"));
        // When disabled, the registration is skipped, so no CSP header is written.
        bean.setEnabled(config.isEnabled());

        return bean;
    }

    /**
     * Returns a nonce in the request. If it hasn't been created yet, creates it and sets it, otherwise returns it.
     */
    private static String getOrCreateNonce(HttpServletRequest request) {
        String attrVal = (String) request.getAttribute(NONCE_REQUEST_ATTRIBUTE);
        if (attrVal == null) {
            // Ten characters drawn from letters and digits (the 0, 0 bounds mean the whole
            // character range), using the SecureRandom source.
            attrVal = RandomStringUtils.random(10, 0, 0, true, true, null, NONCE_RANDOM);
            request.setAttribute(NONCE_REQUEST_ATTRIBUTE, attrVal);
        }
        return attrVal;
    }

    /**
     * Returns the header value to be placed in the HTTP response, creating the nonce attribute if needed.
     */
    private String getHeaderVal(HttpServletRequest request) {
        // Browsers that support nonces ignore 'unsafe-inline' when a nonce source is present, so
        // it only affects browsers without nonce support.
        String nonceDirective = String.format("'nonce-%s' 'unsafe-inline'", getOrCreateNonce(request));
        // The report path is appended to the configured external URL, so reports go to this
        // application's /public/cspReport endpoint.
        String reportUriDirective = m_siteSAMLConfig.getExternalUrl() + "/public/cspReport";

        // Scripts, styles and other defaults may come from this origin, three extra hosts and
        // nonce-tagged inline code. Fonts and images may also use data: URIs, plugins are blocked
        // and a base element is not allowed.
        return "default-src 'self' " +
               "js-agent.newrelic.com " +
               "bam.nr-data.net " +
               "bam-cell.nr-data.net " +
               nonceDirective +
               "; font-src 'self' data:" +
               "; img-src 'self' data:" +
               "; object-src 'none'" +
               "; base-uri 'none'" +
               "; report-uri " +
               reportUriDirective;
    }

    private HeaderWriter cspHeaderWriter(String headerName) {
        // The value is built anew for each response, so every request gets its own nonce.
        return (HttpServletRequest request, HttpServletResponse response) ->
                response.addHeader(headerName, getHeaderVal(request));
    }

}
