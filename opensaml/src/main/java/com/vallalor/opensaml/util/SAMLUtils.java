/*
 * Static helpers around OpenSAML. They create XML objects from their Java interface type and
 * convert between the library NameID and com.vallalor.opensaml.NameID. They also map Extensions to
 * and from a QName-to-strings map, base64-decode and inflate HTTP-Redirect payloads, pick
 * endpoints from metadata, sign with fixed RSA-SHA256 parameters and find a role descriptor inside
 * metadata. buildSAMLObject relies on getQName and on OpenSAML's builder registry, and several
 * helpers build their objects through it. setClock and the Destination override change shared
 * state: the JVM-wide Joda-Time clock and a per-request servlet attribute.
 */
package com.vallalor.opensaml.util;

import com.vallalor.opensaml.NoSupportedEndpointException;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.StatusCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import lombok.NonNull;

import net.shibboleth.utilities.java.support.collection.Pair;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTimeUtils;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSAnyImpl;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IndexedEndpoint;
import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningConfiguration;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.keyinfo.NamedKeyInfoGeneratorManager;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.w3c.dom.Element;

public class SAMLUtils {
    /**
     * Prefixed with this class's name so it stays apart from other request attributes; written by
     * overrideRequestURLForValidatingDestination and read by
     * getRequestURLForValidatingDestination.
     */
    private static final String SAML_RECIPIENT_URI_REQUEST_ATTRIBUTE = SAMLUtils.class.getName() + ".SAML_RECIPIENT_URI";

    
    
    /**
     * Order matters: the first entry becomes DEFAULT_BINDING_URI, and RoleDescriptorBuilder makes
     * the first listed binding index 0 and default when no bindings are given.
     * findSupportedEndpoint uses the list only as a membership filter. Arrays.asList gives a
     * fixed-size list, so adding to it throws.
     */
    public final static List<String> SUPPORTED_BINDING_URIS = Arrays.asList(
            SAMLConstants.SAML2_POST_BINDING_URI,
            SAMLConstants.SAML2_REDIRECT_BINDING_URI,
            SAMLConstants.SAML2_POST_SIMPLE_SIGN_BINDING_URI);

    public final static String DEFAULT_BINDING_URI = SUPPORTED_BINDING_URIS.get(0);

    
    
    /**
     * Resolves the element name from the class's DEFAULT_ELEMENT_NAME field and asks the global
     * builder registry for a matching builder; if none is registered for that name, for example
     * before OpenSAML is initialized, this throws.
     */
    public static <T extends XMLObject> T buildSAMLObject(Class<T> clazz) {
        final QName defaultElementName = getQName(clazz);

        // The cast is unchecked and holds as long as the builder registered for that element name
        // produces objects of clazz.
        final XMLObjectBuilder<T> builder = (XMLObjectBuilder<T>) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(defaultElementName);
        if (builder == null) {
            throw new RuntimeException("No XMLObjectBuilder registered for " + clazz);
        }

        return builder.buildObject(defaultElementName);
    }
    
    /**
     * Copies all five fields onto a new library NameID; the overload below does the reverse copy,
     * so a round trip keeps value, format, both qualifiers and the SP-provided ID.
     */
    public static NameID convertNameID(com.vallalor.opensaml.NameID ownNameID) {
        var nameID = buildSAMLObject(NameID.class);
        nameID.setValue(ownNameID.getValue());
        nameID.setFormat(ownNameID.getFormat());
        nameID.setNameQualifier(ownNameID.getNameQualifier());
        nameID.setSPNameQualifier(ownNameID.getSpNameQualifier());
        nameID.setSPProvidedID(ownNameID.getSpProvidedID());
        return nameID;
    }
    
    public static com.vallalor.opensaml.NameID convertNameID(NameID samlNameID) {
        return com.vallalor.opensaml.NameID.builder()
            .value(samlNameID.getValue())
            .format(samlNameID.getFormat())
            .nameQualifier(samlNameID.getNameQualifier())
            .spNameQualifier(samlNameID.getSPNameQualifier())
            .spProvidedID(samlNameID.getSPProvidedID())
            .build();
    }
    
    /**
     * A null or empty map gives null rather than an empty Extensions. Each string becomes its own
     * element named by its QName with the string as text, so {q: ["a","b"]} yields
     * <q>a</q><q>b</q>. A key with an empty list adds nothing, so the result can still be an
     * Extensions with no children.
     */
    public static Extensions toSAMLExtensions(Map<QName, List<String>> extensions) {
        if (extensions == null || extensions.isEmpty()) {
            return null;
        }
        
        var samlExtensions = buildSAMLObject(Extensions.class);
        final var xmlObjects = samlExtensions.getUnknownXMLObjects();

        XSAnyBuilder builder = new XSAnyBuilder();
        
        extensions.entrySet().forEach(entry->
            entry.getValue().forEach(value-> {
                XSAnyImpl xsAny = (XSAnyImpl) builder.buildObject(entry.getKey().getNamespaceURI(), entry.getKey().getLocalPart(), entry.getKey().getPrefix());
                xsAny.setTextContent(value);
                xmlObjects.add(xsAny);
            }));

        return samlExtensions;
    }
    


    /**
     * Inverse of toSAMLExtensions: children are grouped by element QName and their values come
     * from getString, so the example above maps back to {q: ["a","b"]}. Children that are neither
     * XSString nor XSAny add null entries, and a null Extensions gives an empty, unmodifiable map.
     */
    public static Map<QName,List<String>> toMultiMap(Extensions extensions) {
        if (extensions == null) {
            return Collections.emptyMap();
        }
        
        return extensions.getUnknownXMLObjects().stream()
            .collect(Collectors.groupingBy(XMLObject::getElementQName, Collectors.mapping(x->getString(x), Collectors.toList())));
    }
    
    /**
     * Conveniently cast instances of XMLObject to the correct type without
     * having to handle boilerplate ClassCastException handling.
     */
    public static <T> T cast(Object object, Class<T> clazz) {
        if (clazz.isInstance(object)) {
            return (T) object;
        } else {
            throw new ClassCastException("Can't cast object of type " + object.getClass().getSimpleName() + " to " + clazz.getSimpleName());
        }
    }
    
    /**
     * Line length 0 turns off line wrapping, and the separator only affects encoding; this class
     * uses the codec only to decode.
     */
    private static final Base64 BASE64 = new Base64(0, new byte[] { '\n' });

    public static byte[] base64Decode(String encoded) {
        return BASE64.decode(encoded);
    }

    /**
     * Inflater(true) expects raw DEFLATE data without the zlib header and checksum, the format the
     * SAML HTTP-Redirect binding uses under its base64 layer. Malformed input surfaces as an
     * IOException and is rethrown unchecked.
     */
    public static byte[] samlInflate(byte[] bytes) {
        final var inflater = new Inflater(true);
        try {
            final var out = new ByteArrayOutputStream();
            InflaterOutputStream inflaterOut = new InflaterOutputStream(out, inflater);
            inflaterOut.write(bytes);
            // finish() pushes out the inflated data still held by the stream before the buffer is
            // read; without it the result could miss trailing bytes.
            inflaterOut.finish();
            return out.toByteArray();
        } catch(IOException e) {
            throw new RuntimeException("Unable to inflate string", e);
        } finally {
            // The stream does not end an Inflater it was given; ending it frees its native memory.
            inflater.end();
        }
    }

    /**
     * Sort key for endpoints. An explicit index is used as is; without one, a default endpoint
     * sorts as 0 and any other sorts last, and non-indexed endpoints also sort last. For example,
     * indexes 2, none-but-default, 0 and a non-indexed endpoint order as the default and index 0
     * tied at 0, then 2, then the non-indexed one. Stream.sorted is stable, so ties keep document
     * order.
     */
    private static Comparator<Endpoint> ENDPOINT_COMPARATOR = Comparator.comparingInt(endpoint-> {
        if (endpoint instanceof IndexedEndpoint) {
            final var indexedEndpoint = (IndexedEndpoint)endpoint;
            Integer index = indexedEndpoint.getIndex();
            if (index == null) {
                return indexedEndpoint.isDefault() ? 0 : Integer.MAX_VALUE;
            } else {
                return index;
            }
        } else {
            return Integer.MAX_VALUE;
        }
    });

    /**
     * Keeps only endpoints of the requested type, so the cast in map cannot fail, then orders them
     * with ENDPOINT_COMPARATOR.
     */
    public static <T extends Endpoint> Stream<T> getEndpoints(RoleDescriptor role, Class<T> endpointClass) {
        return role.getEndpoints().stream()
            .filter(endpoint->endpointClass.isInstance(endpoint))
            .map(endpoint -> (T)endpoint)
            .sorted(ENDPOINT_COMPARATOR);
    }

    /**
     * Drops endpoints whose binding is not in SUPPORTED_BINDING_URIS. If a preferred binding is
     * given, it then stably moves matching endpoints to the front, so index order holds within
     * each group. For example, ACS index 0 Redirect and index 1 POST with POST preferred returns
     * index 1, and without a preference returns index 0. Throws NoSupportedEndpointException when
     * nothing remains.
     */
    public static <T extends Endpoint> T findSupportedEndpoint(RoleDescriptor roleDescriptor, Class<T> endpointClass, @Nullable String preferredBinding) throws NoSupportedEndpointException {
        Stream<T> endpoints = getEndpoints(roleDescriptor, endpointClass)
            .filter(x -> SUPPORTED_BINDING_URIS.contains(x.getBinding()));
        
        if (preferredBinding != null) {
            // Bindings here are never null, because the filter above only admits URIs from a list
            // with no null entry.
            endpoints = endpoints.sorted(Comparator.comparingInt(x->x.getBinding().equals(preferredBinding) ? 0 : 1));
        }
            
        return endpoints.findFirst()
            .orElseThrow(()->new NoSupportedEndpointException("Unable to find a supported " + endpointClass.getSimpleName()));
    }

    /** Return a nested value of a value or null if null.
     * 
     * For example:
     *     Group nesting = getNestedValue(person, Person::getNesting, Nesting::getGroup)
     */
    @Nullable
    public static <A,B> B getNestedValue(@Nullable A  value, Function<A,B> aToB) {
        // A null at any step stops the chain and yields null, so the two- and three-step overloads
        // return null as soon as one getter returns null.
        if (value == null) {
            return null;
        } else {
            return aToB.apply(value);
        }
    }
    
    /** @see #getNestedValue(Object, Function) */
    @Nullable
    public static <A,B,C> C getNestedValue(A value, Function<A,B> aToB, Function<B,C> bToC)  {
        return getNestedValue(getNestedValue(value, aToB), bToC);
    }
    
    /** @see #getNestedValue(Object, Function) */
    @Nullable
    public static <A,B,C,D> D getNestedValue(A value, Function<A,B> aToB, Function<B,C> bToC, Function<C,D> cToD) {
        return getNestedValue(getNestedValue(getNestedValue(value, aToB), bToC), cToD);
    }

    
    /** Return the single object from a Collection or throw an error */
    @Nullable
    public static <T> T getSingleton(
            Collection<T> collection,
            @Nullable java.util.function.Supplier<? extends RuntimeException> whenEmpty,
            java.util.function.Supplier<? extends RuntimeException> whenMoreThanOne) {
        
        // Size 0 returns null when whenEmpty is null and otherwise throws its exception. More than
        // one element returns the first in iteration order when whenMoreThanOne is null and
        // otherwise throws.
        int size = collection.size();
        if (size == 1) {
            return collection.iterator().next();
        } else if (size == 0) {
            if (whenEmpty == null) {
                return null;
            } else {
                throw whenEmpty.get();
            }
        } else {
            if (whenMoreThanOne == null) {
                return collection.iterator().next();
            } else {
                throw whenMoreThanOne.get();
            }
        }
    }
    
    /**
     * Reads the static DEFAULT_ELEMENT_NAME field by reflection, hence get(null). getDeclaredField
     * does not search supertypes, so the class passed must declare the field itself, as OpenSAML's
     * object interfaces do; a missing field or failed access is rethrown unchecked.
     */
    public static QName getQName(Class<? extends XMLObject> clazz) {
        try {
            return (QName)clazz.getDeclaredField("DEFAULT_ELEMENT_NAME").get(null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("SAMLObject is not mapped to a QName: " + clazz);
        } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
            throw new RuntimeException("Unable to get QName for SAMLObject: " + clazz, e);
        }
    }
    
    /**
     * Returns the text of simple-string and any-type elements; every other XMLObject type gives
     * null.
     */
    public static String getString(XMLObject xmlValue) {
        if (xmlValue instanceof XSString) {
            return ((XSString)xmlValue).getValue();
        } else if (xmlValue instanceof XSAny) {
            return ((XSAny) xmlValue).getTextContent();
        } else {
            return null;
        }
    }

    /**
     * Marshalling failures come back as text rather than as an exception.
     */
    public static String prettyPrint(XMLObject xmlObject) {
        try {
            final Element element = XMLObjectSupport.marshall(xmlObject);
            return SerializeSupport.prettyPrintXML(element);
        } catch (MarshallingException e) {
            return "MarshallingException: " + e.getMessage();
        }
    }


    
    @Nullable
    public static SignatureSigningParameters getSignatureSigningParameters(SAMLPairing pairing) {
        final var signingCredential = pairing.getLocalSigningCredential();
        if (signingCredential.isPresent()) {
            return getSignatureSigningParameters(signingCredential.get());
        } else {
            return null;
        }
    }

    public static void sign(@NonNull SignableSAMLObject signable, @NonNull Credential signingCredential) {
        try {
            // Each call builds fresh parameters from the credential; the three checked exception
            // types from signing are rethrown as one RuntimeException naming the object type.
            SignatureSupport.signObject(signable, getSignatureSigningParameters(signingCredential));
        } catch (org.opensaml.security.SecurityException | MarshallingException | SignatureException e) {
            throw new RuntimeException("Unable to sign " + signable.getClass().getSimpleName(), e);
        }
    }
    
    @Nullable
    private static KeyInfoGenerator getKeyInfoGenerator(@NonNull  Credential signingCredential) {
        final SignatureSigningConfiguration globalSignatureSigningConfiguration = ConfigurationService.get(SignatureSigningConfiguration.class);
        if (globalSignatureSigningConfiguration == null) {
            return null;
    
        } else {
            final NamedKeyInfoGeneratorManager globalKeyInfoGeneratorManager = globalSignatureSigningConfiguration.getKeyInfoGeneratorManager();
            if (globalKeyInfoGeneratorManager == null) {
                return null;
            } else {
                return KeyInfoSupport.getKeyInfoGenerator(signingCredential, globalKeyInfoGeneratorManager, null);
            }
        }
    }

    private static SignatureSigningParameters getSignatureSigningParameters(@NonNull Credential signingCredential) {
        final SignatureSigningParameters params = new SignatureSigningParameters();
        params.setKeyInfoGenerator(getKeyInfoGenerator(signingCredential));
        params.setSigningCredential(signingCredential);
        // Fixed algorithms whatever the credential: RSA with SHA-256 for the signature, SHA-256
        // for the reference digest and exclusive canonicalization without comments.
        params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        params.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        return params;
    }
    
    /** Get the Entity ID and RoleDescriptor from a document (either an EntityDescriptor or EntitiesDescriptor) given the RoleDescriptor class.
     * @throws IOException */
    public static <T extends RoleDescriptor> Optional<Pair<String, T>> getEntityIdAndRoleDescriptor(XMLObject xmlObject, Class<T> roleDescriptorClass) throws IOException {
        List<EntityDescriptor> entityDescriptors;

        // A single EntityDescriptor is wrapped in a list so both document shapes share the loop
        // below; any other root type throws. Only entities directly inside an EntitiesDescriptor
        // are searched.
        if (xmlObject instanceof EntitiesDescriptor) {
            entityDescriptors = ((EntitiesDescriptor)xmlObject).getEntityDescriptors(); 
        } else if (xmlObject instanceof EntityDescriptor) {
            entityDescriptors = Arrays.asList((EntityDescriptor)xmlObject);
        } else {
            throw new RuntimeException("Not an EntitiesDescriptor nor an EntityDescriptor: " + xmlObject.getClass());
        }

        for (var entityDescriptor: entityDescriptors) {
            // Looks up role descriptors by the requested class's element name among those
            // declaring SAML 2.0 protocol support. The first entity with one wins, and only its
            // first matching role descriptor is returned; an empty Optional means no entity
            // matched.
            var roleDescriptors = entityDescriptor.getRoleDescriptors(getQName(roleDescriptorClass), SAMLConstants.SAML20P_NS);
            if (roleDescriptors == null || roleDescriptors.isEmpty()) {
                continue;
            }

            return Optional.of(new Pair<>(entityDescriptor.getEntityID(), (T)roleDescriptors.get(0)));
        }

        return Optional.empty();
    }
    
    public static void setClock(Clock clock) {
        // Replaces Joda-Time's process-wide current-time source, so every Joda "now" in the JVM
        // follows the clock; clock.millis() is read on each call, so a clock whose time changes
        // moves that time as it runs.
        DateTimeUtils.setCurrentMillisProvider(()->clock.millis());
    }
    
    public static StatusCode.TopLevel toStatusCode(StatusResponseType response) {
        // Parses only the top-level status code value; nested status codes are not read.
        return StatusCode.TopLevel.parse(response.getStatus().getStatusCode().getValue());
    }
    

    /**
     * For testing, it may be valuable to bypass the Destination validation check.
     * For example, you may be executing a request against "localhost" but the Response Destination is https://login.company.example.
     * By calling this method, the Destination check will be bypassed.
     */
    public static void overrideRequestURLForValidatingDestination(HttpServletRequest request, String override) {
        // The override is stored as a request attribute, so it lasts only for this request object.
        request.setAttribute(SAML_RECIPIENT_URI_REQUEST_ATTRIBUTE, override);
    }
    
    /**
     * A method to get the request URL for use in validating a Destination attribute. 
     * Normally this returns HttpServletRequest.getRequestURL, but note if overrideRequestURLForValidatingDestination has been called, it will return that result instead.
     */
    public static String getRequestURLForValidatingDestination(HttpServletRequest request) {
        // An attribute override wins; otherwise getRequestURL is used, which under the Servlet API
        // excludes the query string.
        final String fromRequestAttribute = (String)request.getAttribute(SAML_RECIPIENT_URI_REQUEST_ATTRIBUTE);
        if (fromRequestAttribute != null) {
            return fromRequestAttribute;
        }

        return request.getRequestURL().toString();
    }
}
