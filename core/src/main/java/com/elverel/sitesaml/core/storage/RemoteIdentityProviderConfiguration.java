/*
 * Bundles what an exchange with one remote identity provider needs: the local service provider's
 * certificate and private key, and the remote side's SAML metadata. The key material is fixed at
 * construction. Only the descriptor can be replaced later, so holders of one instance share that
 * one mutable field.
 */
package com.elverel.sitesaml.core.storage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/**
 * The local SP's certificate and private key, paired with the metadata of the remote IdP.
 */
public class RemoteIdentityProviderConfiguration
{
   private final X509Certificate m_localSPCertificate;
   private final PrivateKey m_localSPPrivateKey;
   /**
    * Not final, because setRemoteIdPEntityDescriptor swaps it in place; every holder of this
    * instance then sees the new metadata.
    */
   private EntityDescriptor m_remoteIdPEntityDescriptor;

   /**
    * Protected, so instances come from subclasses. No argument is checked here, and a null stays
    * null until its getter returns it.
    */
   protected RemoteIdentityProviderConfiguration(X509Certificate localSPCertificate,
                                                 PrivateKey localSPPrivateKey,
                                                 EntityDescriptor remoteIdPEntityDescriptor)
   {
      this.m_localSPCertificate = localSPCertificate;
      this.m_localSPPrivateKey = localSPPrivateKey;
      this.m_remoteIdPEntityDescriptor = remoteIdPEntityDescriptor;
   }

   public X509Certificate getLocalSPCertificate()
   {
      return m_localSPCertificate;
   }

   public PrivateKey getLocalSPPrivateKey()
   {
      return m_localSPPrivateKey;
   }

   public EntityDescriptor getRemoteIdPEntityDescriptor()
   {
      return m_remoteIdPEntityDescriptor;
   }

   public void setRemoteIdPEntityDescriptor(EntityDescriptor remoteIdPEntityDescriptor)
   {
      this.m_remoteIdPEntityDescriptor = remoteIdPEntityDescriptor;
   }
}
