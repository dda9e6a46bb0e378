/*
 * Wraps a non-null OpenSAML EntityDescriptor so it can be handled as an Identifiable whose id is
 * the descriptor's entityID string; passing null throws NullPointerException at construction.
 */
package com.elverel.sitesaml.core.storage.model;

import java.util.Objects;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;

public class IdentifiableEntityDescriptor implements Identifiable<String>
{
   private final EntityDescriptor m_entityDescriptor;

   public IdentifiableEntityDescriptor(EntityDescriptor entityDescriptor)
   {
      Objects.requireNonNull(entityDescriptor);
      m_entityDescriptor = entityDescriptor;
   }

   public EntityDescriptor getEntityDescriptor()
   {
      return m_entityDescriptor;
   }

   @Override
   public String getId()
   {
      return m_entityDescriptor.getEntityID();
   }
}
