/*
 * Holds a site's SAML settings. The RemoteIdentityProviderConfiguration superclass keeps the local
 * SP certificate and private key and the remote IdP descriptor; this class adds the attribute
 * mapping, the enabled flag, the stored validation result, the authentication domain and the
 * embedded-authentication options. Jackson builds it through the annotated constructor, and
 * SiteSAMLConfigurationDao writes and reads the same fields as table columns. The site id and the
 * authentication domain id are fixed at construction; the other fields have setters. A null
 * generation is accepted on construction but read back as GEN_0.
 */
package com.elverel.sitesaml.core.storage.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.RemoteIdentityProviderConfiguration;
import com.elverel.sitesaml.core.util.MoreObjects;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.springframework.util.Assert;

public class SiteSAMLConfiguration extends RemoteIdentityProviderConfiguration implements Identifiable<UUID>
{
   private final UUID m_siteId;
   private SiteAttributeMapping m_attributeMapping;
   private boolean m_enabled;

   /**
    * Optional: null when no result was given, or when the DAO could not read the stored JSON.
    */
   private EntityDescriptorValidationResult m_entityDescriptorValidationResult;

   private final String m_authenticationDomainId;
   private UserConfiguration.AuthenticationType m_authenticationTypeForEmbedded;
   private boolean m_allowEmbeddedAuthentication;
   /**
    * Can be null only when the constructor set it that way, since setGeneration rejects null;
    * getGeneration hides that null.
    */
   private PredefinedSAMLSupportGeneration m_generation;

   @JsonCreator
   public SiteSAMLConfiguration(@JsonProperty("id") UUID siteId,
                                @JsonProperty("remoteIdPEntityDescriptor") EntityDescriptor idpEntityDescriptor,
                                @JsonProperty("attributeMapping") SiteAttributeMapping attributeMapping,
                                @JsonProperty("localSPCertificate") X509Certificate spCertificate,
                                @JsonProperty("localSPPrivateKey") PrivateKey spPrivateKey,
                                @JsonProperty("enabled") boolean enabled,
                                @JsonProperty("entityDescriptorValidationResult") EntityDescriptorValidationResult entityDescriptorValidationResult,
                                @JsonProperty("authenticationDomainId") String authenticationDomainId,
                                @JsonProperty("authenticationTypeForEmbedded") UserConfiguration.AuthenticationType authenticationTypeForEmbedded,
                                @JsonProperty("allowEmbeddedAuthentication") boolean allowEmbeddedAuthentication,
                                @JsonProperty("generation") PredefinedSAMLSupportGeneration generation)
   {
      // The certificate, key and IdP descriptor go to the superclass without checks here. The
      // asserts below throw IllegalArgumentException for a null site id, attribute mapping or
      // authentication domain id.
      super(spCertificate, spPrivateKey, idpEntityDescriptor);

      Assert.notNull(siteId, "Missing site ID");
      Assert.notNull(attributeMapping, "Missing attributeMapping");
      Assert.notNull(authenticationDomainId, "Missing authentication domain ID");

      this.m_siteId = siteId;
      this.m_attributeMapping = attributeMapping;
      this.m_enabled = enabled;
      this.m_entityDescriptorValidationResult = entityDescriptorValidationResult;
      this.m_authenticationDomainId = authenticationDomainId;
      this.m_authenticationTypeForEmbedded = authenticationTypeForEmbedded;
      this.m_allowEmbeddedAuthentication = allowEmbeddedAuthentication;
      this.m_generation = generation;
   }

   /**
    * The site id serves as the Identifiable id and is serialized under the JSON name id, matching
    * the constructor's id property.
    */
   @Override
   public UUID getId()
   {
      return m_siteId;
   }

   @Override
   public EntityDescriptor getRemoteIdPEntityDescriptor()
   {
      return super.getRemoteIdPEntityDescriptor();
   }

   public SiteAttributeMapping getAttributeMapping()
   {
      return m_attributeMapping;
   }

   public void setAttributeMapping(SiteAttributeMapping attributeMapping)
   {
      // An empty mapping is allowed but null is not, the same rule the constructor applies.
      Assert.notNull(attributeMapping, "attributeMapping is required (but may be empty)");
      m_attributeMapping = attributeMapping;
   }

   public void setEnabled(boolean enabled)
   {
      m_enabled = enabled;
   }

   public boolean isEnabled()
   {
      return m_enabled;
   }

   @JsonIgnore
   public String getAuthenticatedBy()
   {
      // Takes authenticatedBy from the validation result, or null when there is no result;
      // @JsonIgnore keeps this derived value out of JSON output.
      if (m_entityDescriptorValidationResult != null)
         return m_entityDescriptorValidationResult.getAuthenticatedBy();

      return null;
   }

   public void setEntityDescriptorValidationResult(EntityDescriptorValidationResult result)
   {
      this.m_entityDescriptorValidationResult = result;
   }

   public EntityDescriptorValidationResult getEntityDescriptorValidationResult()
   {
      return m_entityDescriptorValidationResult;
   }

   public String getAuthenticationDomainId()
   {
      return m_authenticationDomainId;
   }

   public UserConfiguration.AuthenticationType getAuthenticationTypeForEmbedded()
   {
      return m_authenticationTypeForEmbedded;
   }

   public void setAuthenticationTypeForEmbedded(UserConfiguration.AuthenticationType authenticationTypeForEmbedded)
   {
      m_authenticationTypeForEmbedded = authenticationTypeForEmbedded;
   }

   public boolean isAllowEmbeddedAuthentication()
   {
      return m_allowEmbeddedAuthentication;
   }
   
   public void setAllowEmbeddedAuthentication(boolean allow)
   {
      m_allowEmbeddedAuthentication = allow;
   }
   
   public PredefinedSAMLSupportGeneration getGeneration()
   {
      // Falls back to GEN_0 when no generation was given, so callers such as the DAO can call
      // name() on the result without a null check. For example, a configuration built with
      // generation null reports GEN_0.
      return m_generation == null ? PredefinedSAMLSupportGeneration.GEN_0 : m_generation;
   }

   public void setGeneration(PredefinedSAMLSupportGeneration generation)
   {
      Assert.notNull(generation, "generation may not be set to null");
      m_generation = generation;
   }

   @Override
   public String toString()
   {
      String sep = ", ";
      // Prints the raw generation field, so a configuration built without a generation shows null
      // here while getGeneration reports GEN_0.
      return MoreObjects.toStringHelper(super.toString())
            .add("siteId", m_siteId).add(sep)
            .add("attributeMapping", m_attributeMapping).add(sep)
            .add("enabled", m_enabled).add(sep)
            .addNullEmptyOrOmit("entityDescriptorValidationResult", m_entityDescriptorValidationResult).add(sep)
            .addNullEmptyOrOmit("authenticationDomainId", m_authenticationDomainId).add(sep)
            .add("authenticationTypeForEmbedded", m_authenticationTypeForEmbedded).add(sep)
            .add("allowEmbeddedAuthentication", m_allowEmbeddedAuthentication).add(sep)
            .add("generation", m_generation)
            .toString();
   }
}
