/*
 * Builds, for each SAML exchange, the pairing of this identity provider's own setup with a remote
 * service provider's metadata. The constructor reads all local values from configuration once: the
 * entity ID and SSO/SLO endpoints derived from the external URL, the certificate and private key
 * from PEM resources, the allowed-algorithm settings, and a map of pre-configured remote
 * descriptors. Per call, apply looks the remote descriptor up in that map. On a miss it tries the
 * entity DAO and then an HTTP download restricted by entity-ID patterns, and it stores any hit in
 * the shared concurrent map.
 */
package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.util.RoleDescriptorBuilder;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.webapp.util.SAMLSupportAlgorithmConfigurationBuilder;
import com.elverel.sitesaml.webapp.util.SiteSAMLUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.WhitelistBlacklistConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Every field is final and set once in the constructor; afterwards only the contents of
 * m_remoteEntityDescriptors change, as lookups from request threads add to it.
 */
public class SiteSAMLMetadataManager implements SAMLPairingMapper {
  private final Logger m_log = LoggerFactory.getLogger(getClass());

  private final String m_localEntityId;
  private final IDPSSODescriptor m_localIDPSSODescriptor;
  private final Collection<Credential> m_localPrivateCredentials;
  private final Map<String, EntityDescriptor> m_remoteEntityDescriptors;
  private final IEntityDescriptorDao m_entityDao;
  private final EntityDescriptorDownloader m_entityDownloader;
  private final WhitelistBlacklistConfiguration m_allowedAlgorithms;

  public SiteSAMLMetadataManager(final IEntityDescriptorDao entityDao,
                                 final EntityDescriptorMarshaller marshaller,
                                 final SiteSAMLConfig config) {
    Assert.notNull(entityDao, "entityDao may not be null");
    Assert.notNull(marshaller, "marshaller may not be null");
    Assert.notNull(config, "config may not be null");

    m_entityDao = entityDao;
    m_entityDownloader = new EntityDescriptorDownloader(config.getRemoteSPEntityIdRegexWhitelist(),
          config.getRemoteSPEntityDescriptorDownloadUrlSuffix(), marshaller);
    m_localEntityId = getLocalEntityId(config);
    m_localIDPSSODescriptor = getLocalIDPSSODescriptor(config);
    // The certificate PEM is read again here, separately from the descriptor built on the previous
    // line; an unreadable resource fails construction because toString rethrows its IOException
    // unchecked.
    m_localPrivateCredentials = getLocalPrivateCredentials(config);
    m_remoteEntityDescriptors = getPreConfiguredRemoteEntityDescriptors(config, marshaller);

    // Allowed algorithms come either from the blocklisted digest algorithms or from the configured support generation
    m_allowedAlgorithms = SiteSAMLUtils.getWhitelistBlacklistConfiguration(
          config.getUseConfigKeysForSAMLSupportGeneration()
            ? SAMLSupportAlgorithmConfigurationBuilder.fromBlocklistedDigestAlgorithms(config.getBlocklistedDigestAlgorithms())
            : config.getLocalIdPSAMLSupportGeneration()
    );
  }

  /**
   * The local entity ID, credentials, role descriptor and algorithm settings are the instances
   * built in the constructor and are shared by every pairing; only the remote side varies.
   */
  @Override
  public SAMLPairing apply(@Nullable final HttpServletRequest httpRequest,
                           @Nullable final String localEntityId,
                           @Nullable final String remoteEntityId) {
    // A null ID picks a pre-configured descriptor; any other ID goes through the cache, storage
    // and download chain, and an ID found nowhere ends in a RuntimeException, never a null.
    final var remoteEntityDescriptor = getRemoteEntityDescriptor(remoteEntityId);
    // OpenSAML returns null here when the descriptor has no SP role for the SAML 2.0 protocol, and
    // that null is passed on into the pairing.
    final var remoteSPSSODescriptor =
        remoteEntityDescriptor.<SPSSODescriptor>getSPSSODescriptor(SAMLConstants.SAML20P_NS);

    return SAMLPairing.builder()
        .localEntityId(m_localEntityId)
        .localPrivateCredentials(m_localPrivateCredentials)
        .localRoleDescriptor(m_localIDPSSODescriptor)
        .remoteEntityId(remoteEntityDescriptor.getEntityID())
        .remoteRoleDescriptor(remoteSPSSODescriptor)
        .customization(m_allowedAlgorithms)
        .build();
  }

  /**
   * Get pre-configured entity descriptors (read from the configured resources), keyed by entity ID.
   */
  Map<String, EntityDescriptor> getPreConfiguredRemoteEntityDescriptors(final SiteSAMLConfig config,
                                                                        final EntityDescriptorMarshaller marshaller) {
    // A resource may hold several descriptors. Collectors.toConcurrentMap throws
    // IllegalStateException when two descriptors share an entity ID, so a duplicate anywhere in the
    // configured resources aborts construction. The map is concurrent because request threads add
    // to it.
    return config.getRemoteSPEntityDescriptors()
        .stream()
        .flatMap(resource -> marshaller.multipleFromXml(toString(resource)).stream())
        .collect(Collectors.toConcurrentMap(EntityDescriptor::getEntityID, Function.identity()));
  }

  /**
   * The fixed path is appended as-is, so for an external URL E the entity ID is E followed by
   * "/public/idp/metadata"; the endpoints below follow the same pattern with SSO and SLO.
   */
  private static String getLocalEntityId(final SiteSAMLConfig config) {
    return config.getExternalUrl() + "/public/idp/metadata";
  }

  private static IDPSSODescriptor getLocalIDPSSODescriptor(final SiteSAMLConfig config) {
    return new RoleDescriptorBuilder<>(IDPSSODescriptor.class)
        .certificate(CryptoUtils.readCertificateFromPem(toString(config.getLocalIdPCertificate())))
        .endpoint(SingleSignOnService.class, config.getExternalUrl() + "/public/idp/SSO")
        .endpoint(SingleLogoutService.class, config.getExternalUrl() + "/public/idp/SLO")
        .build();
  }

  @SneakyThrows
  private static String toString(final Resource resource) {
    try (var in = resource.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  private static Collection<Credential> getLocalPrivateCredentials(final SiteSAMLConfig config) {
    return Collections.singleton(CredentialSupport.getSimpleCredential(
        CryptoUtils.readCertificateFromPem(toString(config.getLocalIdPCertificate())),
        CryptoUtils.readKeyPairFromPem(toString(config.getLocalIdPPrivateKey())).getPrivate()));
  }

  private EntityDescriptor getRemoteEntityDescriptor(@Nullable final String entityID) {
    if (entityID == null) {
      if (m_remoteEntityDescriptors.isEmpty()) {
        throw new RuntimeException("No remote entity descriptors configured");
      }
      // Without an entity ID, fall back to the first configured descriptor
      else {
        // The "first" descriptor follows the map's iteration order, which
        // Collectors.toConcurrentMap does not tie to the order of the configured resources.
        return m_remoteEntityDescriptors.values().iterator().next();
      }
    }
    // Only successful lookups are cached: when the function throws, Map.computeIfAbsent stores
    // nothing, so an unknown ID is searched again on every call. A stored descriptor is not
    // refreshed while this instance lives.
    return m_remoteEntityDescriptors.computeIfAbsent(entityID, x -> {
      final Supplier<Optional<EntityDescriptor>> fromStorage =
          () -> Optional.ofNullable(m_entityDao.getById(entityID)).map(IdentifiableEntityDescriptor::getEntityDescriptor);

      //  Fallback to downloading
      final Supplier<Optional<EntityDescriptor>> fromUrl = () -> m_entityDownloader.getEntityDescriptor(entityID);

      // The stream is lazy and findFirst stops at the first present value, so the download runs
      // only when storage yields nothing.
      final var alternateEntity =
          Stream.<Supplier<Optional<EntityDescriptor>>>of(fromStorage, fromUrl)
              .map(Supplier::get)
              .filter(Optional::isPresent)
              .map(Optional::get)
              .findFirst();

      if (alternateEntity.isPresent()) {
        m_log.info("Successfully retrieved EntityDescriptor for {} (will be cached)", entityID);
      } else {
        m_log.warn("EntityDescriptor for {} not found in any sources", entityID);
      }

      return alternateEntity.orElseThrow(() -> new RuntimeException("EntityDescriptor for " + entityID + " not found in any sources"));
    });
  }

  private static class EntityDescriptorDownloader {
    private static final int TIMEOUT_MS = 5000;
    /**
     * Each 5000 ms limit applies separately: to leasing a pooled connection, to connecting, and to
     * the gap between socket reads, so the settings do not cap the total time of a steady
     * response.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
          .setConnectionRequestTimeout(TIMEOUT_MS)
          .setConnectTimeout(TIMEOUT_MS)
          .setSocketTimeout(TIMEOUT_MS)
          .build();
    /**
     * BasicResponseHandler returns the body for status codes below 300 and otherwise throws
     * HttpResponseException, an IOException, which the catch below turns into an empty result.
     */
    private static final BasicResponseHandler RESPONSE_HANDLER = new BasicResponseHandler();

    private final Logger m_log = LoggerFactory.getLogger(getClass());
    private final Collection<Pattern> m_entityIdRegexWhitelist;
    private final String m_downloadUrlSuffix;
    private final EntityDescriptorMarshaller m_marshaller;

    public EntityDescriptorDownloader(final Collection<Pattern> entityIdRegexWhitelist,
                                      final String downloadUrlSuffix,
                                      final EntityDescriptorMarshaller marshaller) {
      Assert.notNull(entityIdRegexWhitelist, "entityIdRegexWhitelist may not be null");
      Assert.notNull(downloadUrlSuffix, "downloadUrlSuffix may not be null");
      Assert.notNull(marshaller, "marshaller may not be null");

      m_entityIdRegexWhitelist = entityIdRegexWhitelist;
      m_downloadUrlSuffix = downloadUrlSuffix;
      m_marshaller = marshaller;
    }

    public Optional<EntityDescriptor> getEntityDescriptor(final String entityId) {
      // Each pattern must match the whole entity ID because matches() is used; with an empty
      // pattern collection every download is refused.
      if (m_entityIdRegexWhitelist.stream().noneMatch(pattern -> pattern.matcher(entityId).matches())) {
        m_log.warn("{} doesn't match {} so no download will be attempted", entityId, m_entityIdRegexWhitelist);
        return Optional.empty();
      }

      // The suffix is appended with no separator: entity ID E and suffix S give a URL of E
      // immediately followed by S.
      final var url = entityId + m_downloadUrlSuffix;
      m_log.debug("Downloading entity descriptor from {}", url);

      // A fresh client is built and closed for every download, and the response closes before the
      // client. The catch also covers failures while creating the request, such as an entity ID
      // that is not a valid URI.
      try (final var httpClient = HttpClientBuilder.create()
          .setDefaultRequestConfig(REQUEST_CONFIG)
          .build();
           final var response = httpClient.execute(new HttpGet(url))) {

        final var entityDescriptorString = RESPONSE_HANDLER.handleResponse(response);
        // A null parse result becomes an empty Optional, which the caller treats as not found.
        final var entityDescriptor = Optional.ofNullable(m_marshaller.fromXml(entityDescriptorString));
        if (!entityDescriptor.isPresent()) {
          m_log.warn("Entity descriptor is absent");
        }
        return entityDescriptor;

      } catch (final IOException | RuntimeException e) {
        m_log.warn("Unable to download or parse EntityDescriptor from " + url, e);
        return Optional.empty();
      }
    }
  }
}
