/*
 * Holds the cross-request data of an authentication request and adds a force-authentication flag.
 * The constructor is private, so instances come only from the Lombok builder, and toBuilder copies
 * every field back into a fresh builder for modified copies.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.opensaml.saml.saml2.core.AuthnRequest;

@Getter
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class AuthnRequestContext extends AbstractRequestContext<AuthnRequest> {
    private static final long serialVersionUID = 1L;

    private final boolean forceAuthN;

    @Override
    public Class<AuthnRequest> getMessageClass() {
        return AuthnRequest.class;
    }

    @Builder
    private AuthnRequestContext(final String localEntityId,
                                final String remoteEntityId,
                                final String id,
                                final String relayState,
                                final Map<QName, List<String>> extensions,
                                final boolean forceAuthN) {
        super(localEntityId, remoteEntityId, id, relayState, extensions);
        this.forceAuthN = forceAuthN;
    }

    /**
     * Reads the inherited package-private fields directly instead of the getters, so extensions is
     * passed as stored, possibly null, not as the unmodifiable view; this compiles only while the
     * class stays in AbstractMessageContext's package.
     */
    public AuthnRequestContextBuilder toBuilder() {
        return new AuthnRequestContextBuilder()
                .localEntityId(localEntityId)
                .remoteEntityId(remoteEntityId)
                .id(id)
                .relayState(relayState)
                .extensions(extensions)
                .forceAuthN(forceAuthN);
    }
}
