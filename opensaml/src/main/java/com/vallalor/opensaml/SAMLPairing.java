package com.vallalor.opensaml;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;

/**
 * An instance of {@link SAMLPairing} aims to capture all relevant information
 * to handle bidirectional SAML communication with a remote peer from the
 * perspective of the local peer.
 *
 */
@Value
@NonFinal
public class SAMLPairing
{

    /**
     * Returns a customization instance that is or subclasses the queried customization type.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomization(Class<T> type)
    {
        // findAny may return any match when several customizations fit, so use getCustomizations
        // for all of them. The cast holds because the filter checks assignability. A null element
        // would throw on getClass().
        return (Optional<T>) customizations.stream().filter(x -> type.isAssignableFrom(x.getClass())).findAny();
    }

    /**
     * Returns all customization instances that is or subclasses the queried customization type.
     */
    public <T> List<T> getCustomizations(Class<T> type)
    {
        List<T> result = new LinkedList<T>();
        // Keeps the customizations' order. Returns an empty list when nothing matches.
        this.customizations.forEach(x -> {
            if (type.isAssignableFrom(x.getClass())) {
                result.add((T) x);
            }
        });
        return result;
    }

    @NonNull
    private String localEntityId;
    @NonNull
    private RoleDescriptor localRoleDescriptor;
    /**
     * Left out of toString so private key material does not reach logs.
     */
    @NonNull
    @ToString.Exclude
    private Collection<Credential> localPrivateCredentials;
    @NonNull
    private String remoteEntityId;
    @NonNull
    private RoleDescriptor remoteRoleDescriptor;

    /**
     * This method tries to return the local signing credential.
     * If none is present, it must be assumed that local entity does not sign.
     */
    public Optional<Credential> getLocalSigningCredential()
    {
        // Picks the first credential in collection order whose usage is UNSPECIFIED or SIGNING.
        // Encryption-only credentials are skipped.
        return this.localPrivateCredentials
                .stream()
                .filter(c -> c.getUsageType() == UsageType.UNSPECIFIED
                        || c.getUsageType() == UsageType.SIGNING)
                .findFirst();
    }

    private List<Object> customizations;

    @Builder(toBuilder=true)
    SAMLPairing(@NonNull String localEntityId, @NonNull RoleDescriptor localRoleDescriptor,
            @NonNull Collection<Credential> localPrivateCredentials, @NonNull String remoteEntityId,
            @NonNull RoleDescriptor remoteRoleDescriptor, @Singular List<Object> customizations)
    {
        this.localEntityId = localEntityId;
        this.localRoleDescriptor = localRoleDescriptor;
        this.localPrivateCredentials = localPrivateCredentials;
        this.remoteEntityId = remoteEntityId;
        this.remoteRoleDescriptor = remoteRoleDescriptor;
        this.customizations = customizations;
    }

}
