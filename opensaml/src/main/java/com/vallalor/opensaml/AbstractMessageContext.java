package com.vallalor.opensaml;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.opensaml.saml.common.SAMLObject;

/**
 * Simple containing class for holding what I think would be valuable context information in the message flow so that
 * the application doesn't need to do bridging gymnastics with implementing its own Session object to track cross-leg
 * data
 */
@Data
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractMessageContext<MessageType extends SAMLObject> implements Serializable {
    private static final long serialVersionUID = 1L;

    String localEntityId;
    String remoteEntityId;
    String id;

    final String relayState;

    final Map<QName, List<String>> extensions;
    public Map<QName, List<String>> getExtensions() {
        // Never returns null: a null map reads as empty, and callers get a read-only view.
        // Subclass toBuilder methods read the field directly, so null is kept.
        if (extensions == null) return Collections.emptyMap();
        return Collections.unmodifiableMap(extensions);
    }

    public abstract Class<MessageType> getMessageClass();
}
