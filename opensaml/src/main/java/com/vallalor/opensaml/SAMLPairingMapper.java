package com.vallalor.opensaml;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * A class implementing this interface determines an entity's {@link SAMLPairing}
 * with a remote peer. The execution context, expressed via the two optional
 * entity IDs, is not necessarily specific to any remote peer.
 */
@FunctionalInterface
public interface SAMLPairingMapper {

    /**
     * Returns the SAMLPairing that is effectively in effect, given the
     * Servlet Request of the current SAML request, as well as a local
     * and a remote entity ID.
     *
     * The entity IDs are optional, jointly and individually.
     *
     * This method should never return <code>null</code>.
     */
    public SAMLPairing apply(
            HttpServletRequest httpServletRequest,
            @Nullable String localEntityID,
            @Nullable String remoteEntityID);

}
