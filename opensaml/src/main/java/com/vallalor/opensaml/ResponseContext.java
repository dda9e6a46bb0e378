/*
 * Describes a SAML authentication Response and adds user details to the fields kept by the generic
 * base context. Three static factories return preset builders: one for a successful answer to an
 * authentication request, one for a failed answer, and one for an identity-provider-initiated
 * response with no inResponseTo. Callers finish the returned builder, for example by setting
 * entity IDs, and then call build.
 */
package com.vallalor.opensaml;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

import org.opensaml.saml.saml2.core.Response;

@Value
@ToString(callSuper=true)
@EqualsAndHashCode(callSuper=true)
public class ResponseContext
    extends AbstractResponseContext<Response>
{
    private static final long serialVersionUID = 1L;

    /**
     * Copies the request's ID into inResponseTo and passes its relay state back, so the peer can
     * match this answer to its request.
     */
    public static ResponseContextBuilder successful(@NonNull AuthnRequestContext requestContext,
                                                    @NonNull SAMLUserDetails userDetails)
    {
        return ResponseContext.builder()
                .statusCode(StatusCode.TopLevel.SUCCESS)
                .userDetails(userDetails)
                .inResponseTo(requestContext.getId())
                .relayState(requestContext.getRelayState());
    }

    /**
     * Uses the same request correlation as the successful case but leaves userDetails null.
     */
    public static ResponseContextBuilder unsuccessful(@NonNull AuthnRequestContext requestContext,
                                                      @NonNull StatusCode.TopLevel statusCode)
    {
        return ResponseContext.builder()
                .statusCode(statusCode)
                .inResponseTo(requestContext.getId())
                .relayState(requestContext.getRelayState());
    }

    public static ResponseContextBuilder idpInitiated(@NonNull SAMLUserDetails userDetails)
    {
        return ResponseContext.builder()
                .statusCode(StatusCode.TopLevel.SUCCESS)
                .userDetails(userDetails);
    }

    @Override
    public Class<Response> getMessageClass()
    {
        return Response.class;
    }

    private final SAMLUserDetails userDetails;

    /**
     * statusCode is required, so building without it throws NullPointerException; every factory
     * sets it.
     */
    @Builder(toBuilder=true)
    private ResponseContext(String localEntityId,
                            String remoteEntityId,
                            String id,
                            String relayState,
                            Map<QName, List<String>> extensions,
                            @NonNull StatusCode.TopLevel statusCode,
                            String inResponseTo,
                            SAMLUserDetails userDetails)
    {
        super(localEntityId, remoteEntityId, id, relayState, extensions, statusCode, inResponseTo);
        this.userDetails = userDetails;
    }

}
