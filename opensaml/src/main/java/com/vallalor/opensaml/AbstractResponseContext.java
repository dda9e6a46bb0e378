/*
 * Shared base for status-response contexts: on top of the common message fields it adds a
 * mandatory top-level status code and an optional id of the request being answered. Equality and
 * the string form also cover the inherited fields.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.opensaml.saml.saml2.core.StatusResponseType;

@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public abstract class AbstractResponseContext<T extends StatusResponseType> extends AbstractMessageContext<T> {
    private static final long serialVersionUID = 1L;

    @NonNull
    final StatusCode.TopLevel statusCode;
    final String inResponseTo;

    /**
     * Subclass builders funnel into this constructor; a null statusCode hits Lombok's generated
     * null check and throws NullPointerException, so no response context exists without a status.
     */
    protected AbstractResponseContext(final String localEntityId,
                                      final String remoteEntityId,
                                      final String id,
                                      final String relayState,
                                      final Map<QName, List<String>> extensions,
                                      @NonNull final StatusCode.TopLevel statusCode,
                                      final String inResponseTo) {
        super(localEntityId, remoteEntityId, id, relayState, extensions);
        this.statusCode = statusCode;
        this.inResponseTo = inResponseTo;
    }
}
