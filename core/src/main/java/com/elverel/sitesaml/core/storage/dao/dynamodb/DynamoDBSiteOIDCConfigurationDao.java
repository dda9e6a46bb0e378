/*
 * Maps a site's OIDC settings between the domain object and a DynamoDB row keyed by the site UUID
 * as a string. createOrUpdate builds a new row from the object and saves it, and getById loads the
 * row by partition key plus the OIDC_INFO sort key. getEntity turns a loaded row back into the
 * domain object. getByIds repeats getById once per distinct ID.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The DynamoDB implementation of the datastore to configure OIDC for a site.
 */
public class DynamoDBSiteOIDCConfigurationDao extends AbstractDynamoDBDao<SiteOIDCConfiguration, DdbSiteOidcConfigurationRow> implements
                                                                                                              ISiteOIDCConfigurationDao {

  public DynamoDBSiteOIDCConfigurationDao(final DynamoDBMapper dynamoDBMapper) {
    super(dynamoDBMapper);
  }

  @Override
  public void createOrUpdate(final SiteOIDCConfiguration object) {
    // Only the partition key is set explicitly, taken from the configuration's UUID. The remaining
    // four columns are copied one for one from the object.
    final DdbSiteOidcConfigurationRow row = new DdbSiteOidcConfigurationRow().withPartitionKey(object.getId()
                                                                                                    .toString());
    row.setEnabled(object.isEnabled());
    row.setKnownProviderAlias(object.getKnownProviderAlias());
    row.setSalesforceDomain(object.getSalesforceDomain());
    row.setAllowEmbeddedAuthenticationForEmbeddedVizzes(object.isAllowEmbeddedAuthentication());
    m_dynamoDBMapper.save(row);
  }

  @Override
  public void delete(final UUID id) {
    // A row carrying only the partition key acts as the delete key. id must be non-null because
    // toString is called on it.
    m_dynamoDBMapper.delete(new DdbSiteOidcConfigurationRow().withPartitionKey(id.toString()));
  }

  @Override
  public List<SiteOIDCConfiguration> getAll() {
    return getAll(DdbSiteOidcConfigurationRow.class, DdbSiteOidcConfigurationRow::new);
  }

  @Override
  public SiteOIDCConfiguration getById(final UUID id) {
    // The OIDC_INFO name is the sort key value. The mapper's load returns null when no item
    // matches, and getEntity passes that null back to the caller.
    return getEntity(m_dynamoDBMapper.load(DdbSiteOidcConfigurationRow.class, id.toString(), InfoHint.OIDC_INFO.toString()));
  }

  @Override
  public List<SiteOIDCConfiguration> getByIds(final Collection<UUID> ids) {
    // distinct stops the same ID being loaded twice, and IDs with no stored configuration are
    // dropped. For example, [a, a, b] with only a stored yields one element.
    return ids.stream()
              .distinct()
              .map(this::getById)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
  }

  @Override
  protected SiteOIDCConfiguration getEntity(final DdbSiteOidcConfigurationRow row) {
    // A null row means the lookup found nothing.
    if (null == row) {
      return null;
    }

    // UUID.fromString throws IllegalArgumentException if the stored partition key is not in UUID
    // form.
    return new SiteOIDCConfiguration(UUID.fromString(row.getPartitionKey()),
                                     row.getEnabled(),
                                     row.getKnownProviderAlias(),
                                     row.getSalesforceDomain(),
                                     row.getAllowEmbeddedAuthenticationForEmbeddedVizzes());
  }

}
