/*
 * Narrows the message context to SAML request types and adds nothing else; subclasses supply the
 * concrete request class.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.saml.saml2.core.RequestAbstractType;

/**
 * Context of a SAML request message (AuthnRequest, LogoutRequest) in the message flow.
 */
public abstract class AbstractRequestContext<T extends RequestAbstractType> extends AbstractMessageContext<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Hands every argument unchanged to AbstractMessageContext; extensions maps each QName to its
     * list of string values.
     */
    protected AbstractRequestContext(final String localEntityId,
                                     final String remoteEntityId,
                                     final String id,
                                     final String relayState,
                                     final Map<QName, List<String>> extensions) {
        super(localEntityId, remoteEntityId, id, relayState, extensions);
    }
}
