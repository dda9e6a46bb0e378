/*
 * Carries a logout request's data across requests: the subject's name identifier, an optional
 * reason and the session indexes to end. Instances come only through the Lombok builder, and
 * toBuilder rebuilds a builder from the current values. LogoutResponseContext reads its entity
 * ids, id and relay state to answer it.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.opensaml.saml.saml2.core.LogoutRequest;

@Getter
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class LogoutRequestContext extends AbstractRequestContext<LogoutRequest> {
    private static final long serialVersionUID = 1L;

    @NonNull
    private final NameID nameID;
    private final String reason;
    @NonNull
    private final Set<String> sessionIndexes;

    @Override
    public Class<LogoutRequest> getMessageClass() {
        return LogoutRequest.class;
    }

    /**
     * A null nameID or sessionIndexes throws NullPointerException through Lombok's checks, while
     * an empty set passes. The set is stored by reference, so later changes by the caller show
     * through the getter.
     */
    @Builder
    private LogoutRequestContext(final String localEntityId,
                                 final String remoteEntityId,
                                 final String id,
                                 final String relayState,
                                 final Map<QName, List<String>> extensions,
                                 @NonNull final NameID nameID,
                                 final String reason,
                                 @NonNull final Set<String> sessionIndexes) {
        super(localEntityId, remoteEntityId, id, relayState, extensions);
        this.nameID = nameID;
        this.reason = reason;
        this.sessionIndexes = sessionIndexes;
    }

    public LogoutRequestContextBuilder toBuilder() {
        return new LogoutRequestContextBuilder()
                .localEntityId(localEntityId)
                .remoteEntityId(remoteEntityId)
                .id(id)
                .relayState(relayState)
                .extensions(extensions)
                .nameID(nameID)
                .reason(reason)
                .sessionIndexes(sessionIndexes);
    }
}
