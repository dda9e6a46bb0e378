package com.vallalor.opensaml;

import javax.annotation.Nullable;

import org.opensaml.saml.saml2.core.StatusResponseType;

/** A SAML user session */
public interface UserSession {

    /**
     * Record a sent request so that its associated Response can be expected
     */
    void recordSentRequest(AbstractRequestContext<?> requestContext);

    /**
     * Check that a SAML Response's InResponseTo ID corresponds to an expected
     * request of the specified type; if so, unrecord the Request and return it.
     *
     * @param requestType The Class of Request expected to correspond to the
     *        received Response
     *
     * @return null if the response does not correlate to a request pending in
     *         this session
     */
    @Nullable
    <T extends AbstractRequestContext<?>> T recordReceivedResponse(
            StatusResponseType response,
            Class<T> requestType);

    /**
     * Store the session issued for the given response
     */
    void recordIssuedSession(ResponseContext responseContext,
            Issuance issuance);

    /**
     * Record that the given LogoutRequest terminates a session
     *
     * @return true if the given request terminates the active session for this user
     */
    boolean recordTerminatedSession(LogoutRequestContext requestContext);

    /**
     * Gets the logout request context, consuming it so that it can't be replayed
     * later.
     */
    @Nullable
    LogoutRequestContext popLogoutRequest(Issuance issuance);

    /**
     * Check if the session has been terminated.
     */
    boolean isTerminated();
}
