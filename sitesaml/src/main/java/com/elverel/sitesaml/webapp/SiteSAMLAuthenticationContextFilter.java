/*
 * Builds a per-message SAML authentication context for requests that match a configured set of
 * paths (by default, every request). For a request carrying SAMLRequest, it decodes the message
 * and reads the site id, the embedded flag and the auth setting from its extensions. It checks
 * site configuration to decide whether embedding is allowed. The result is stored in a
 * session-wide SharedContext keyed by message id. The filter also puts the message id in a request
 * attribute, so getContext and maybeGetContext can find the same context later in the request, or
 * in a later request that sends a messageId parameter.
 */
package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.AuthnRequestReceiver;
import com.vallalor.opensaml.util.SAMLUtils;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.model.UserConfiguration.AuthenticationType;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextImpl.SharedContext;
import com.elverel.sitesaml.webapp.oidc.SiteOIDCConfigurationService;
import com.elverel.sitesaml.webapp.spring.SiteSAMLConfigurationService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.SimpleNamespaceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.util.UrlPathHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Captures state related to the current authentication and site context. 
 *
 */
public class SiteSAMLAuthenticationContextFilter extends OncePerRequestFilter {

    /**
     * A model {@link SiteSAMLAuthenticationContext} for unresolvable contexts. Used for non-SAML requests and when
     * no session exists.
     */
    private static final SiteSAMLAuthenticationContext UNRESOLVED_AUTHENTICATION_CONTEXT = new SiteSAMLAuthenticationContext() {
        // Every accessor returns false or null, so callers see no message id, no site and no
        // embedding; this instance is never added to a SharedContext.
        @Override public boolean isEmbedded() { return false; }
        
        @Override public boolean isAllowEmbedding() { return false; }
        
        @Override
        public UUID getSiteId() {
            return null;
        }
        
        @Override
        public String getMessageId() {
            return null;
        }
        
        @Override
        public AuthenticationType getAuthSetting() {
            return null;
        }
        
        @Override
        public AuthnRequestContext getAuthnRequestContext() {
            return null;
        }
    };
    
    /**
     * Compiled once at class load and shared by every request, which is why getAltExtensions is
     * synchronized: a JAXP XPathExpression is not guaranteed to be thread-safe.
     */
    private static final XPathExpression ALT_EXTENSION_XPATH = createAltExtensionXpathExpression();
    /**
     * These three names key both the receiver's extension map and the map scanned from the raw
     * XML, so an extension element must use this namespace and the exact local name to be found.
     */
    private static final QName SITE_LUID_QNAME = new QName("urn:tableau:sitesaml", "siteLuid");
    private static final QName EMBEDDED_QNAME = new QName("urn:tableau:sitesaml", "embedded");
    private static final QName AUTH_SETTING_QNAME = new QName("urn:tableau:sitesaml", "authSetting");


    /**
     * Matches only parameters declared exactly as SiteSAMLAuthenticationContext, not subtypes such
     * as the Impl class. It resolves through maybeGetContext, so injecting a context never creates
     * a session; without one the controller gets the unresolved context.
     */
    public static class SiteSAMLAuthenticationContextResolver implements HandlerMethodArgumentResolver {

        public boolean supportsParameter(MethodParameter parameter) {
            return SiteSAMLAuthenticationContext.class.equals(parameter.getParameterType());
        }

        public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
            HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);
            return maybeGetContext(servletRequest);
        }

    }

    /**
     * Name of the request parameter that carries the message id.
     */
    public static final String MESSAGE_ID_REQUEST_PARAMETER = "messageId";

    /**
     * Request attribute holding the message id of the SAML request being processed.
     */
    public static final String MESSAGE_ID_REQUEST_ATTRIBUTE = SiteSAMLAuthenticationContextFilter.class.getName() + MESSAGE_ID_REQUEST_PARAMETER;
   
    /**
     * Keeps the list of authentication contexts associated with a session.
     */
    static final String AUTHENTICATION_CONTEXT_SESSION_ATTRIBUTE = SiteSAMLAuthenticationContextFilter.class.getName() + ".authenticationContext";

    private final Logger m_log = LoggerFactory.getLogger(getClass());

    private final AuthnRequestReceiver m_authnRequestReceiver;

    private final SiteSAMLConfigurationService m_siteConfigurationService;

    private final SiteOIDCConfigurationService m_siteOIDCConfigurationService;

    private final ParserPool m_parserPool;

    /**
     * Replaced by setFilterProcessesUrls; until then the filter builds a context for every
     * request.
     */
    private RequestMatcher m_requestMatcher = AnyRequestMatcher.INSTANCE;

    public SiteSAMLAuthenticationContextFilter(AuthnRequestReceiver authnRequestReceiver,
            SiteSAMLConfigurationService siteConfigurationService,
            SiteOIDCConfigurationService siteOIDCConfigurationService,
            ParserPool parserPool) {
        m_authnRequestReceiver = authnRequestReceiver;
        m_siteConfigurationService = siteConfigurationService;
        m_siteOIDCConfigurationService = siteOIDCConfigurationService;
        m_parserPool = parserPool;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The finally block continues the chain even after the catch returns, so a failure to
        // build a context is only logged and never blocks the request; in that case no message id
        // attribute is set.
        try {
            if (m_requestMatcher.matches(request)) {
                SiteSAMLAuthenticationContext context = createContext(request, response);
                request.setAttribute(MESSAGE_ID_REQUEST_ATTRIBUTE, context.getMessageId());
            }
        }
        catch (Exception e) {
            m_log.error("Unable to determine RequestContext", e);
            return;
        }
        finally {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Calling with no arguments restores matching of every request; otherwise only exact path
     * matches count.
     */
    public void setFilterProcessesUrls(String... uris) {
        if (uris.length == 0) {
            m_requestMatcher = AnyRequestMatcher.INSTANCE;
        }
        else {
            m_requestMatcher = new SimplePathMatcher(Arrays.asList(uris));
        }
    }

    private static class SimplePathMatcher implements RequestMatcher {

        private final UrlPathHelper m_urlPathHelper = new UrlPathHelper();
        private final Set<String> m_paths;

        public SimplePathMatcher(Collection<String> paths) {
            m_paths = new HashSet<>(paths);
        }

        public boolean matches(HttpServletRequest request) {
            // The lookup path is compared as an exact string with no patterns, so "/login/" does
            // not match a configured "/login".
            String actualPath = m_urlPathHelper.getLookupPathForRequest(request);
            return m_paths.contains(actualPath);
        }
    }

    /**
     * Get the {@link SiteSAMLAuthenticationContext} for this current request. If the current session stores the context,
     * that will be retrieved. If not, a new context is created and stored in the session.
     * 
     * The method will actually never return null.
     * 
     * @param servletRequest the {@link HttpServletRequest} for the current request
     * @return the {@link SiteSAMLAuthenticationContext} for the current request
     */
    public static SiteSAMLAuthenticationContext getContext(final HttpServletRequest servletRequest) {
        return _getContext(servletRequest, true);
    }
    
    /**
     * Same as {@link #getContext(HttpServletRequest)} except it returns an unresolved context without creating a
     * session if there is none.
     * 
     * @param servletRequest the {@link HttpServletRequest} for the current request
     * @return the {@link SiteSAMLAuthenticationContext} for the current request
     */
    public static SiteSAMLAuthenticationContext maybeGetContext(final HttpServletRequest servletRequest) {
        return _getContext(servletRequest, false);
    }

    /**
     * Uses the message id from the request attribute set by the filter, or else from the messageId
     * parameter. When neither finds a stored context, it makes a new empty one, which registers
     * itself under the null key and replaces any earlier null-key entry. It never returns null,
     * and when required is true it creates a session if none exists.
     */
    private static SiteSAMLAuthenticationContext _getContext(final HttpServletRequest servletRequest, boolean required) {
        if (!required && servletRequest.getSession(false) == null) {
            return UNRESOLVED_AUTHENTICATION_CONTEXT;
        }
        
        SharedContext sharedContext = getSharedContext(servletRequest);
        //attempt to extract messageId from servletRequest.getAttribute(MESSAGE_ID_REQUEST_ATTRIBUTE)
        String messageId = (String)servletRequest.getAttribute(MESSAGE_ID_REQUEST_ATTRIBUTE);
        if (messageId == null) {
            //attempt to look it up from the request parameters
            messageId = servletRequest.getParameter(MESSAGE_ID_REQUEST_PARAMETER);
        }
        SiteSAMLAuthenticationContext result = sharedContext.get(messageId);
        if (result == null) {
            result = new SiteSAMLAuthenticationContextImpl(sharedContext);
        }
        return result;
    }

    /**
     * The new context reuses the current message id, so registering it replaces the current entry
     * in the SharedContext, and later lookups return the override. The embedding permission is
     * copied, not recomputed for the new siteId.
     */
    public static SiteSAMLAuthenticationContext overrideContext(final HttpServletRequest servletRequest, final UUID siteId,
            AuthenticationType authSetting) {
        SiteSAMLAuthenticationContext context = getContext(servletRequest);

        return new SiteSAMLAuthenticationContextImpl(getSharedContext(servletRequest), context.getMessageId(), siteId,
                context.isEmbedded(), authSetting, context.isAllowEmbedding(), context.getAuthnRequestContext());
    }

    private static SharedContext getSharedContext(HttpServletRequest request) {
        // getSession() creates a session if none exists, so even maybeGetContext creates one once
        // a session check has passed.
        HttpSession session = request.getSession();
        SharedContext sharedContext = (SharedContext) session.getAttribute(AUTHENTICATION_CONTEXT_SESSION_ATTRIBUTE);
        if (sharedContext == null) {
            session.setAttribute(AUTHENTICATION_CONTEXT_SESSION_ATTRIBUTE, new SharedContext());
            // Reads the attribute back after storing it, so the caller gets whatever instance the
            // session holds.
            sharedContext = (SharedContext) session.getAttribute(AUTHENTICATION_CONTEXT_SESSION_ATTRIBUTE);
        }
        return sharedContext;
    }

    private SiteSAMLAuthenticationContext createContext(final HttpServletRequest request, final HttpServletResponse response) {
        SiteSAMLAuthenticationContext context;
        // Only the presence of SAMLRequest matters here. A request without it gets the unresolved
        // context, whose null message id makes the filter set the request attribute to null.
        if (request.getParameter("SAMLRequest") == null) {
            context = UNRESOLVED_AUTHENTICATION_CONTEXT;
            m_log.warn("Couldn't parse the authentication context from non-SAML request");
        }
        else {
            SharedContext sharedContext = getSharedContext(request);
            context = createContextFromSAMLRequest(request, response, sharedContext);
            m_log.info("Determined context {} from the incoming request", context);
        }
        return context;

    }

    /**
     * Decodes the SAMLRequest parameter (inflating it for GET requests) and parses it into a DOM document.
     */
    @SneakyThrows
    private Document extractRawSAMLRequest(final HttpServletRequest request) {
        // Exceptions from decoding or parsing are rethrown unchecked by @SneakyThrows and caught
        // in createContextFromSAMLRequest.
        String samlRequestBase64 = request.getParameter("SAMLRequest");
        byte[] samlRequestBytes = SAMLUtils.base64Decode(samlRequestBase64);
        // With the SAML HTTP-Redirect binding, GET messages are DEFLATE-compressed before base64
        // encoding; POST messages are only base64-encoded.
        if ("GET".equals(request.getMethod())) {
            samlRequestBytes = SAMLUtils.samlInflate(samlRequestBytes);
        }
        return m_parserPool.parse(new ByteArrayInputStream(samlRequestBytes));
    }

    @SneakyThrows
    private static XPathExpression createAltExtensionXpathExpression() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Binds the md prefix to the SAML metadata namespace; the expression selects every child
        // element of md:Extensions under the root element, whatever the root is named.
        NamespaceContext nsContext = new SimpleNamespaceContext(Collections.singletonMap("md", "urn:oasis:names:tc:SAML:2.0:metadata"));
        xpath.setNamespaceContext(nsContext);
        return xpath.compile("/*/md:Extensions/*");
    }

    @SneakyThrows
    private static synchronized Map<QName, List<String>> getAltExtensions(Document request) {
        // Groups each extension element's text by its namespace and local name, in document order.
        // For example, two siteLuid elements holding A and B give a list [A, B], and getExtension
        // then uses A.
        NodeList extensionNodes = (NodeList) ALT_EXTENSION_XPATH.evaluate(request, XPathConstants.NODESET);
        Map<QName, List<String>> result = new HashMap<>(extensionNodes.getLength());
        for (int i=0; i < extensionNodes.getLength(); i++) {
            Node item = extensionNodes.item(i);
            QName itemQName = new QName(item.getNamespaceURI(), item.getLocalName());
            result.compute(itemQName, (k,v) -> {
                String textContent = item.getTextContent();
                if (v == null) {
                    return new LinkedList<>(Collections.singleton(textContent));
                }
                v.add(textContent);
                return v;
            });
        }
        return result;
    }
    
    /**
     * The receiver and the raw re-parse must both succeed; otherwise an empty context with a null
     * message id is registered and returned.
     */
    private SiteSAMLAuthenticationContext createContextFromSAMLRequest(final HttpServletRequest request,
            final HttpServletResponse response, SharedContext sharedContext) {
        AuthnRequestContext requestContext;
        Map<QName, List<String>> altExtensions;
        try {
            requestContext = m_authnRequestReceiver.receiveAuthenticationRequest(request);
            altExtensions = getAltExtensions(extractRawSAMLRequest(request));
        }
        catch (Exception e) {
            m_log.warn("No context because of a problem decoding the message", e);
            return new SiteSAMLAuthenticationContextImpl(sharedContext);
        }

        String messageId = requestContext.getId();
        // Parsing the values happens outside the try. A malformed UUID or an unknown auth setting
        // throws IllegalArgumentException up to doFilterInternal, which logs it and stores no
        // context for this message.
        UUID siteId = getUUID(requestContext, altExtensions, SITE_LUID_QNAME);
        boolean embedded = getBoolean(requestContext, altExtensions, EMBEDDED_QNAME);
        AuthenticationType authSetting = getAuthenticationType(requestContext, altExtensions, AUTH_SETTING_QNAME);
        // Embedding permission comes from the server's site configuration, not from the request;
        // the request can only claim that it is embedded.
        boolean allowEmbedding = getAllowEmbedding(siteId);
        return new SiteSAMLAuthenticationContextImpl(sharedContext, messageId, siteId, embedded, authSetting, allowEmbedding, requestContext);
    }

    /**
     * Returns true if the site identified by <code>siteId</code> allows embedded authentication.
     *  
     * @param siteId the site ID to check.
     * @return true if and only if the site supports embedding.
     */
    private boolean getAllowEmbedding (UUID siteId) {
        // A null siteId gives false. Otherwise the SAML configuration is checked first, and its
        // flag decides even if an OIDC configuration exists. The OIDC configuration is checked
        // only when there is no SAML configuration, and false results if neither exists.
        if (siteId == null)
            return false;

        SiteSAMLConfiguration siteConfiguration = m_siteConfigurationService.getById(siteId);
        if (siteConfiguration == null) {
            SiteOIDCConfiguration siteOIDCConfiguration = m_siteOIDCConfigurationService.getById(siteId);
            return siteOIDCConfiguration == null ? false : siteOIDCConfiguration.isAllowEmbeddedAuthentication();
        }
        else
            return siteConfiguration.isAllowEmbeddedAuthentication();
    }
    
    private static UUID getUUID(AuthnRequestContext context, final Map<QName, List<String>> altExtensions, QName qname) {
        String s = getExtension(context, altExtensions, qname);
        // An absent or empty value gives null; UUID.fromString throws IllegalArgumentException on
        // any other malformed text.
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return UUID.fromString(s);
    }
    
    private static boolean getBoolean(AuthnRequestContext context, final Map<QName, List<String>> altExtensions, QName qname) {
        String s = getExtension(context, altExtensions, qname);
        if (StringUtils.isEmpty(s)) {
            return false;
        }
        // Boolean.valueOf ignores case and accepts only "true"; any other text, such as "yes" or
        // "1", gives false.
        return Boolean.valueOf(s).booleanValue();
    }

    private static AuthenticationType getAuthenticationType(AuthnRequestContext context, final Map<QName, List<String>> altExtensions, QName qname) {
        String s = getExtension(context, altExtensions, qname);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        // valueOf needs the exact, case-sensitive constant name and throws
        // IllegalArgumentException otherwise.
        return AuthenticationType.valueOf(s);
    }
    
    private static String getExtension(AuthnRequestContext context, final Map<QName, List<String>> altExtensions, QName qname) {
        Map<QName, List<String>> extensions = context.getExtensions();
        // The receiver's extensions take priority; the raw XPath map is used only when the
        // receiver has no value, or an empty list, for this name.
        List<String> values = extensions.get(qname);
        if (values == null || values.isEmpty()) {
            values = altExtensions.get(qname);
        }
        if (values == null || values.isEmpty()) {
            return null;
        }
        // Only the first value is used; for example, a list [A, B] yields A.
        return values.get(0);
    }

}
