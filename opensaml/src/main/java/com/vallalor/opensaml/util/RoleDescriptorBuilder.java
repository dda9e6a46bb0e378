/*
 * Assembles a SAML 2.0 metadata role descriptor of a chosen OpenSAML type through a fluent API.
 * The certificate() and endpoint() calls only record settings. build() then creates the descriptor
 * and attaches encryption and signing key descriptors made from that one certificate. It also
 * turns each recorded endpoint configuration into one endpoint element per binding. The
 * certificate must be set before build(), and endpoint configurations accumulate across calls, so
 * every build() emits all endpoints added so far.
 */
package com.vallalor.opensaml.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.IndexedEndpoint;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;

public class RoleDescriptorBuilder<T extends RoleDescriptor> {

    /**
     * Immutable record of one endpoint() call: the endpoint type, its location and its ordered
     * bindings, each of which becomes its own endpoint element in build().
     */
    @SuppressWarnings("rawtypes")
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    private static class EndpointConfiguration {
        private final Class<? extends Endpoint> endpointClass;
        private final String url;
        private final Set<String> supportedBindings;
    }

    private final Class<T> roleDescriptorClass;
    private X509Certificate certificate;
    /**
     * Kept in call order; build() walks it in this order, and that order decides the endpoint
     * indexes.
     */
    private final List<EndpointConfiguration> endpoints = new ArrayList<>(2);

    @SneakyThrows
    private KeyDescriptor buildKeyDescriptor(UsageType usageType) {
        var keyInfo = SAMLUtils.buildSAMLObject(KeyInfo.class);
        KeyInfoSupport.addCertificate(keyInfo, certificate);

        var keyDescriptor = SAMLUtils.buildSAMLObject(KeyDescriptor.class);
        keyDescriptor.setUse(usageType);
        keyDescriptor.setKeyInfo(keyInfo);
        return keyDescriptor;
    }
    
    public RoleDescriptorBuilder(@NonNull Class<T> roleDescriptorClass) {
        this.roleDescriptorClass = roleDescriptorClass;
    }

    /** Add an endpoint supporting these bindings */
    @SuppressWarnings("rawtypes")
    public RoleDescriptorBuilder<T> endpoint(Class<? extends Endpoint> endpointClass, String url, String...supportedBindings) {
        // With no bindings given, all SAMLUtils.SUPPORTED_BINDING_URIS are used in their list
        // order. The LinkedHashSet keeps the given order and drops repeats, and that order matters
        // because the first binding of the first configuration for a type becomes index 0 and the
        // default.
        final var supportedBindingsSet = new LinkedHashSet<String>(supportedBindings.length == 0 ? SAMLUtils.SUPPORTED_BINDING_URIS : Arrays.asList(supportedBindings));
        
        endpoints.add(new EndpointConfiguration(endpointClass, url, supportedBindingsSet));
        return this;
    }

    /** Set the certificate */
    public RoleDescriptorBuilder<T> certificate(@NonNull X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    /** Build the role descriptor */
    public T build() {
        final T roleDescriptor = SAMLUtils.buildSAMLObject(roleDescriptorClass);
        roleDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);

        // Both key descriptors carry the same certificate, encryption first and then signing.
        roleDescriptor.getKeyDescriptors().add(buildKeyDescriptor(UsageType.ENCRYPTION));
        roleDescriptor.getKeyDescriptors().add(buildKeyDescriptor(UsageType.SIGNING));

        // Holds, per endpoint class, the last index handed out; counting runs across all
        // configurations and bindings of that class. For example, two AssertionConsumerService
        // configurations with the three default bindings yield indexes 0 to 5, and only index 0 is
        // default.
        var endpointIndex = new HashMap<Class<?>, Integer>();
        
        for (var endpointConfiguration: endpoints) {
            for (var binding: endpointConfiguration.getSupportedBindings()) {
                // compute starts a class at 0 and adds one for each later endpoint of that class.
                var index = endpointIndex.compute(endpointConfiguration.getEndpointClass(), (clazz, i)-> i == null ? 0 : i+1);
                boolean isDefault =  index == 0;
                
                var endpoint = SAMLUtils.buildSAMLObject(endpointConfiguration.getEndpointClass());
                endpoint.setLocation(endpointConfiguration.getUrl());
                endpoint.setBinding(binding);
                // Only indexed endpoint types receive index and isDefault, but every endpoint
                // still advances the counter for its class.
                if (endpoint instanceof IndexedEndpoint) {
                    var indexedEndpoint = ((IndexedEndpoint)endpoint);
                    indexedEndpoint.setIndex(index);
                    indexedEndpoint.setIsDefault(isDefault);
                }

                // The endpoint type must fit the role: logout services go on any SSO descriptor,
                // assertion consumers only on an SP and single sign-on only on an IdP. A mismatch
                // throws partway through build(), and the partly filled descriptor is never
                // returned.
                if (endpoint instanceof SingleLogoutService) {
                    if (roleDescriptor instanceof SSODescriptor) {
                        ((SSODescriptor)roleDescriptor).getSingleLogoutServices().add((SingleLogoutService)endpoint);
                    } else {
                        throw new IllegalArgumentException("Can't add SingleLogoutService to " + roleDescriptor.getClass().getSimpleName());
                    }
                } else if (endpoint instanceof AssertionConsumerService) {
                    if (roleDescriptor instanceof SPSSODescriptor) {
                        ((SPSSODescriptor)roleDescriptor).getAssertionConsumerServices().add((AssertionConsumerService)endpoint);
                    } else {
                        throw new IllegalArgumentException("Can't add AssertionConsumerService to " + roleDescriptor.getClass().getSimpleName());
                    }
                } else if (endpoint instanceof SingleSignOnService) {
                    if (roleDescriptor instanceof IDPSSODescriptor) {
                        ((IDPSSODescriptor)roleDescriptor).getSingleSignOnServices().add((SingleSignOnService)endpoint);
                    } else {
                        throw new IllegalArgumentException("Can't add SingleSignOnService to " + roleDescriptor.getClass().getSimpleName());
                    }
                } else {
                    // Any other endpoint class is rejected, even if the role type could hold it.
                    throw new UnsupportedOperationException("Endpoint " + endpoint.getClass().getSimpleName() + " unsupported");
                }
            }
        }

        return roleDescriptor;
    }

}
