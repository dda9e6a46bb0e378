/*
 * Holds one site's OIDC settings, keyed by the site UUID. Lombok's @Data generates getters,
 * setters for the non-final fields, equals, hashCode and toString. The @JsonCreator constructor
 * lets Jackson build instances from JSON properties of the same names.
 */
package com.elverel.sitesaml.core.storage.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Data;
import lombok.NonNull;

@Data
public class SiteOIDCConfiguration implements Identifiable<UUID>
{
   @NonNull
   private final UUID id;
   private boolean enabled;
   private String knownProviderAlias;
   private String salesforceDomain;
   private boolean allowEmbeddedAuthentication;

   @JsonCreator
   public SiteOIDCConfiguration(@JsonProperty("id") @NonNull UUID id,
         @JsonProperty("enabled") boolean enabled,
         @JsonProperty("knownProviderAlias") String knownProviderAlias,
         @JsonProperty("salesforceDomain") String salesforceDomain,
         @JsonProperty("allowEmbeddedAuthentication") boolean allowEmbeddedAuthentication)
   {
      this.id = id;
      this.enabled = enabled;
      this.knownProviderAlias = knownProviderAlias;
      this.salesforceDomain = salesforceDomain;
      this.allowEmbeddedAuthentication = allowEmbeddedAuthentication;
   }
}
