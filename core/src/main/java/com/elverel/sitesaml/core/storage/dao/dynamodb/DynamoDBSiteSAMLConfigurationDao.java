/*
 * Converts a site's SAML configuration to and from a DynamoDB row. Structured fields become JSON
 * strings through a Jackson mapper, the remote IdP entity descriptor becomes XML through the
 * injected marshaller, and the SP certificate and private key become PEM text. createOrUpdate
 * performs every conversion and then a single save. getById loads the row by site ID with the
 * SAML_INFO sort key, and getEntity reverses each conversion. The same mapper instance writes and
 * reads the JSON columns.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.core.util.MoreObjects;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.SiteSAMLException;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The DynamoDB implementation of the datastore to configure SAML for a site.
 */
public class DynamoDBSiteSAMLConfigurationDao
    extends AbstractDynamoDBDao<SiteSAMLConfiguration, DdbSiteSamlConfigurationRow> implements ISiteSAMLConfigurationDao {

  /**
   * Used for four columns: attribute mapping, validation result, embedded authentication type and
   * generation.
   */
  private final ObjectMapper m_jsonMapper;
  private final EntityDescriptorMarshaller m_marshaller;

  public DynamoDBSiteSAMLConfigurationDao(final DynamoDBMapper dynamoDBMapper, final EntityDescriptorMarshaller marshaller) {
    super(dynamoDBMapper);
    m_marshaller = marshaller;
    m_jsonMapper = new ObjectMapper();
  }

  @Override
  public void createOrUpdate(final SiteSAMLConfiguration object) {
    try {
      final DdbSiteSamlConfigurationRow row = new DdbSiteSamlConfigurationRow().withPartitionKey(object.getId()
                                                                                                       .toString());
      row.setAllowEmbeddedAuthenticationForEmbeddedVizzes(object.isAllowEmbeddedAuthentication());
      // The attribute mapping is stored as a JSON object of string to string. getEntity reads it
      // back as Map<String, String> and rebuilds it with SiteAttributeMapping.fromMap.
      row.setAttributeMapping(m_jsonMapper.writeValueAsString(object.getAttributeMapping().asMap()));
      row.setAuthenticationDomainId(object.getAuthenticationDomainId());
      row.setAuthenticationTypeForEmbeddedVizzes(m_jsonMapper.writeValueAsString(object.getAuthenticationTypeForEmbedded()));
      row.setEnabled(object.isEnabled());
      row.setEntityDescriptorValidationResult(m_jsonMapper.writeValueAsString(object.getEntityDescriptorValidationResult()));
      row.setIdpEntityDescriptor(m_marshaller.toXml(object.getRemoteIdPEntityDescriptor()));
      row.setSpCertificate(CryptoUtils.toPem(object.getLocalSPCertificate()));
      row.setSpPrivateKey(CryptoUtils.toPem(object.getLocalSPPrivateKey()));
      // The enum's name is written as a quoted JSON string. getEntity parses that string back into
      // PredefinedSAMLSupportGeneration by constant name, so renaming a constant makes stored rows
      // unreadable.
      row.setGeneration(m_jsonMapper.writeValueAsString(object.getGeneration().name()));
      m_dynamoDBMapper.save(row);
    } catch (final JsonProcessingException e) {
      throw new SiteSAMLException("Unable to convert into JSON", e);
    }
  }

  @Override
  public void delete(final UUID id) {
    m_dynamoDBMapper.delete(new DdbSiteSamlConfigurationRow().withPartitionKey(id.toString()));
  }

  @Override
  public List<SiteSAMLConfiguration> getAll() {
    return getAll(DdbSiteSamlConfigurationRow.class, DdbSiteSamlConfigurationRow::new);
  }

  @Override
  public SiteSAMLConfiguration getById(final UUID id) {
    // The SAML_INFO name is the sort key value. A missing item comes back as null and is passed
    // through getEntity as null.
    return getEntity(m_dynamoDBMapper.load(DdbSiteSamlConfigurationRow.class, id.toString(), InfoHint.SAML_INFO.toString()));
  }

  @Override
  public List<SiteSAMLConfiguration> getByIds(final Collection<UUID> ids) {
    // Duplicate IDs are loaded once, and IDs without a stored configuration are left out, so the
    // result can be shorter than the input.
    return ids.stream()
              .distinct()
              .map(this::getById)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
  }

  @Override
  protected SiteSAMLConfiguration getEntity(final DdbSiteSamlConfigurationRow row) {
    // A null row means the lookup found nothing.
    if (null == row) {
      return null;
    }

    final Map<String, String> attributeMapping;
    final EntityDescriptorValidationResult validationResult;
    final UserConfiguration.AuthenticationType authenticationTypeForEmbeddedVizzes;
    final PredefinedSAMLSupportGeneration generation;

    // Each JSON column goes through readValue, so a missing column leaves that field null rather
    // than failing. A malformed value raises IOException, which is rethrown as an unchecked
    // exception.
    try {
      attributeMapping = readValue(row.getAttributeMapping(), new TypeReference<Map<String, String>>(){});
      validationResult = readValue(row.getEntityDescriptorValidationResult(), new TypeReference<EntityDescriptorValidationResult>(){});
      authenticationTypeForEmbeddedVizzes = readValue(row.getAuthenticationTypeForEmbeddedVizzes(), new TypeReference<UserConfiguration.AuthenticationType>(){});
      generation = readValue(row.getGeneration(), new TypeReference<PredefinedSAMLSupportGeneration>(){});
    } catch (final IOException e) {
      throw new RuntimeException("Unable to convert JSON value", e);
    }

    // When the authentication domain column is absent it becomes an empty string. The private key
    // column is parsed as a key pair and only its private half is kept.
    return new SiteSAMLConfiguration(UUID.fromString(row.getPartitionKey()),
                                     m_marshaller.fromXml(row.getIdpEntityDescriptor()),
                                     SiteAttributeMapping.fromMap(attributeMapping),
                                     CryptoUtils.readCertificateFromPem(row.getSpCertificate()),
                                     CryptoUtils.readKeyPairFromPem(row.getSpPrivateKey()).getPrivate(),
                                     row.getEnabled(),
                                     validationResult,
                                     MoreObjects.firstNonNull(row.getAuthenticationDomainId(), ""),
                                     authenticationTypeForEmbeddedVizzes,
                                     row.getAllowEmbeddedAuthenticationForEmbeddedVizzes(),
                                     generation);
  }

  /**
   * A null column value short-circuits to null instead of being handed to the parser.
   */
  private <T> T readValue(final String value, final TypeReference<T> typeReference) throws IOException {
    return value == null ? null : m_jsonMapper.readValue(value, typeReference);
  }

}
