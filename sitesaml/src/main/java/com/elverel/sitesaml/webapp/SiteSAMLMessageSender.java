package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.impl.MessageSenderImpl;
import com.elverel.sitesaml.webapp.spring.CacheBuster;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.utilities.java.support.codec.HTMLEncoder;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.security.web.csrf.CsrfToken;

/**
 * Implementation of a message sender which uses an adapted template to send the user back to SPs.
 *
 */
public class SiteSAMLMessageSender extends MessageSenderImpl {

    /** the location to load the template as a resource from the classpath */
    private static final String TEMPLATE_RESOURCE_PATH = "/templates/saml2-post-binding-sitesaml.vm";
    
    /** velocity parameter name for the cache buster resource */
    private static final String CACHE_BUSTER = "CacheBuster";
    
    /** velocity parameter name for the SiteSAML URL to use while constructing absolute URLs in both the page and URLs on it */
    private static final String EXTERNAL_URL = "externalUrl";
    
    /** velocity parameter name for the CSRF parameter name */
    private static final String CSRF_PARAMETER_NAME = "csrfParameterName";
    
    /** velocity parameter name for the CSRF token */
    private static final String CSRF_TOKEN = "csrfToken";
    
    /** velocity parameter name for the loginCycleDetectionWindowMillis value */
    private static final String LOGIN_CYCLE_DETECTION_WINDOW_MILLIS = "loginCycleDetectionWindowMillis";


    
    /** HTML-encoded external URL */
    private final String m_externalUrl;
    
    /** HTML-encoded loginCycleDetectionWindowMillis string value */
    private final String m_loginCycleDetectionWindowMillis;

    /** instance of the cacheBuster class that we use to generate cache-busting parameters for various static resources */
    private final CacheBuster m_cacheBuster;
    
    
    
    /**
     * Helper constructor which sets the right template to use and HTML-encodes the values passed to the template.
     * 
     * @param velocityEngine used to render the velocity template files
     * @param config SiteSAML config
     * @param cacheBuster instance of the cacheBuster class
     */
    public SiteSAMLMessageSender(VelocityEngine velocityEngine, SiteSAMLConfig config, CacheBuster cacheBuster) {
        super(velocityEngine);
        // Must follow the super call. It replaces the inherited POST-binding template with the
        // SiteSAML one from the classpath.
        setPostBindingTemplate(TEMPLATE_RESOURCE_PATH);
        // Encoded once here rather than per request, because the value is fixed for the sender's
        // lifetime. A null external URL throws during construction.
        m_externalUrl = HTMLEncoder.encodeForHTMLAttribute(config.getExternalUrl().toString());
        // For example, 10000 becomes the string "10000". A null window throws during construction.
        m_loginCycleDetectionWindowMillis = HTMLEncoder.encodeForHTMLAttribute(config.getLoginCycleDetectionWindowMillis().toString());
        m_cacheBuster = cacheBuster;
    }

    /**
     * Add some runtime variables that the velocity template needs: the cacheBuster class, the SiteSAML URL, the CSRF parameter name and token,
     * and the login cycle detection window.
     * 
     * @param httpRequest the current HTTP servlet request
     * @return the extra template variables
     */
    @Override
    protected Map<String, Object> getExtraTemplateVariables(HttpServletRequest httpRequest) {
        // The capacity of 5 matches the five entries added below.
        Map<String, Object> velocityContext = new HashMap<>(5);
        velocityContext.put(CACHE_BUSTER, m_cacheBuster);
        velocityContext.put(EXTERNAL_URL, m_externalUrl);
        // Spring Security's CSRF filter stores the token under this attribute name. If that filter
        // did not run for the request, the cast yields null and the next line throws
        // NullPointerException.
        CsrfToken csrfToken = (CsrfToken)httpRequest.getAttribute(CsrfToken.class.getName());
        velocityContext.put(CSRF_PARAMETER_NAME, csrfToken.getParameterName());
        velocityContext.put(CSRF_TOKEN, csrfToken.getToken());
        velocityContext.put(LOGIN_CYCLE_DETECTION_WINDOW_MILLIS, m_loginCycleDetectionWindowMillis);
        return velocityContext;
    }
}
