/*
 * Carries a logout response's data and offers two factories that seed a builder from the
 * LogoutRequestContext being answered. The request's id becomes inResponseTo, the entity ids and
 * relay state are copied unchanged, and the two factories differ only in the status they set. The
 * response's own id and extensions are left unset on the returned builder.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.opensaml.saml.saml2.core.LogoutResponse;

@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class LogoutResponseContext extends AbstractResponseContext<LogoutResponse> {
    private static final long serialVersionUID = 1L;

    /**
     * Example: a request with id "req-1" and relay state "rs" yields a builder with inResponseTo
     * "req-1", relay state "rs" and status SUCCESS; a null request throws NullPointerException.
     */
    public static LogoutResponseContextBuilder successful(@NonNull final LogoutRequestContext logoutRequest) {
        return LogoutResponseContext.builder()
                               .localEntityId(logoutRequest.getLocalEntityId())
                               .remoteEntityId(logoutRequest.getRemoteEntityId())
                               .inResponseTo(logoutRequest.getId())
                               .relayState(logoutRequest.getRelayState())
                               .statusCode(StatusCode.TopLevel.SUCCESS);
    }

    public static LogoutResponseContextBuilder unsuccessful(@NonNull final LogoutRequestContext logoutRequest, @NonNull final StatusCode.TopLevel statusCode) {
        return LogoutResponseContext.builder()
                                    .localEntityId(logoutRequest.getLocalEntityId())
                                    .remoteEntityId(logoutRequest.getRemoteEntityId())
                                    .inResponseTo(logoutRequest.getId())
                                    .relayState(logoutRequest.getRelayState())
                                    .statusCode(statusCode);
    }

    @Override
    public Class<LogoutResponse> getMessageClass() {
        return LogoutResponse.class;
    }

    /**
     * Private, so instances come only from builder(), successful or unsuccessful; a null
     * statusCode throws NullPointerException.
     */
    @Builder
    private LogoutResponseContext(final String localEntityId,
                                  final String remoteEntityId,
                                  final String id,
                                  final String relayState,
                                  final Map<QName, List<String>> extensions,
                                  @NonNull final StatusCode.TopLevel statusCode,
                                  final String inResponseTo) {
        super(localEntityId, remoteEntityId, id, relayState, extensions, statusCode, inResponseTo);
    }

    /**
     * Uses the inherited package-private fields, so extensions travels as stored rather than
     * through the unmodifiable getter view.
     */
    public LogoutResponseContextBuilder toBuilder() {
        return new LogoutResponseContextBuilder()
                .localEntityId(localEntityId)
                .remoteEntityId(remoteEntityId)
                .id(id)
                .relayState(relayState)
                .extensions(extensions)
                .statusCode(statusCode)
                .inResponseTo(inResponseTo);
    }
}
