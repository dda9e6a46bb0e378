/*
 * Holds one authentication request's context as immutable values, and serializes with the session.
 * Each instance adds itself to the SharedContext passed to its constructor, keyed by its message
 * id, so the filter can find it later by that id. SharedContext is the per-session map that holds
 * these instances, and a newer instance with the same message id replaces the older one.
 */
package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.AuthnRequestContext;
import com.elverel.sitesaml.core.util.MoreObjects;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.shared.model.UserConfiguration.AuthenticationType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.Assert;

/**
 * Implementation of the {@link SiteSAMLAuthenticationContext}
 */
public class SiteSAMLAuthenticationContextImpl implements SiteSAMLAuthenticationContext, Serializable {
    private static final long serialVersionUID = 6993213821483486694L;
    
    /**
     * Transient, so it is null after deserialization. It is only used during construction, to
     * register the instance.
     */
    private final transient SharedContext m_globalContext;
    
    private final String m_messageId;
    private final UUID m_siteId;
    private final boolean m_embedded;
    private final UserConfiguration.AuthenticationType m_authSetting;
    private final boolean m_allowEmbedding;
    private final AuthnRequestContext m_authnRequestContext;

    @Override
    public String getMessageId() {
        return m_messageId;
    }
    
    @Override
    public UUID getSiteId() {
        return m_siteId;
    }

    @Override
    public boolean isEmbedded() {
        return m_embedded;
    }

    @Override
    public AuthenticationType getAuthSetting() {
        return m_authSetting;
    }
    
    @Override
    public boolean isAllowEmbedding() {
        return m_allowEmbedding;
    }
    
    @Override
    public AuthnRequestContext getAuthnRequestContext() {
        return m_authnRequestContext;
    }

    @Override
    public String toString() {
        // The AuthnRequestContext is left out of the text, so log lines show only the extracted
        // values.
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("messageId", m_messageId).add("siteId", m_siteId).add("embedded", m_embedded)
                .add("authSetting", m_authSetting).add("allowEmbedding", m_allowEmbedding).toString();
    }

    public SiteSAMLAuthenticationContextImpl(SharedContext globalContext) {
        // An empty context has a null message id, so it registers under the null key and replaces
        // any earlier empty context in the same SharedContext.
        this(globalContext, null, null, false, null, false, null);
    }

    public SiteSAMLAuthenticationContextImpl(SharedContext globalContext, String messageId, UUID siteId, boolean embedded, AuthenticationType authSetting,
            boolean allowEmbedding, AuthnRequestContext authnRequestContext) {
        Assert.notNull(globalContext, "globalContext may not be null");
        m_globalContext = globalContext;
        m_messageId = messageId;
        m_siteId = siteId;
        m_embedded = embedded;
        m_authSetting = authSetting;
        m_allowEmbedding = allowEmbedding;
        m_authnRequestContext = authnRequestContext;
        
        // Registration comes after all fields are set, because add reads getMessageId; calling it
        // earlier would file the instance under null.
        m_globalContext.add(this);
    }


    public static class SharedContext implements Serializable {
        private static final long serialVersionUID = -344481449797188862L;
        
        /**
         * HashMap allows one null key, which holds the empty contexts.
         */
        private final Map<String, SiteSAMLAuthenticationContext> m_requestContextMap = new HashMap<>();
        
        void add(SiteSAMLAuthenticationContext authContext) {
            m_requestContextMap.put(authContext.getMessageId(), authContext);
        }
        
        void remove(SiteSAMLAuthenticationContext authContext) {
            // Removes by message id, so it drops whichever context currently holds that id, even
            // if a newer instance has replaced this one.
            m_requestContextMap.remove(authContext.getMessageId());
        }
        
        SiteSAMLAuthenticationContext get(String messageId) {
            return m_requestContextMap.get(messageId);
        }
    }
    
}
