/*
 * Persists site users as DynamoDB rows whose partition key is the site ID and whose sort key
 * begins with USER_INFO. Lookups by user name go through the sitesaml-gsi-2 index, and lookups by
 * authentication type go through sitesaml-gsi-3; both index queries are eventually consistent
 * reads. createOrUpdate first rejects a name already held by a different user on the same site. It
 * then loads by ID and either writes a new row or rewrites the stored one with only the name and
 * authentication type changed. delete and deleteBySiteId resolve full stored rows before deleting;
 * the site-wide delete repeats query-then-batch-delete until no user row remains.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.PaginatedList;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Iterables;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * The DynamoDB implementation of the users DAO
 */
public class DynamoDBSiteSAMLUserDao extends AbstractDynamoDBDao<SiteSAMLUser, DdbSiteSamlUserRow> implements ISiteSAMLUserDao {

  public DynamoDBSiteSAMLUserDao(final DynamoDBMapper dynamoDBMapper) {
    super(dynamoDBMapper);
  }

  @Override
  @Timed
  public void createOrUpdate(final SiteSAMLUser siteSAMLUser) {
    // Assert.notNull throws IllegalArgumentException with this message when the name is null.
    Assert.notNull(siteSAMLUser.getUserName(), "userName may not be null");

    // A match with the same ID is the user itself and is allowed. A match with a different ID on
    // the same site is rejected before anything is written.
    final SiteSAMLUser existingByNameAndSiteId = getByUserNameAndSiteId(siteSAMLUser.getUserName(), siteSAMLUser.getSiteId());
    if (existingByNameAndSiteId != null && !existingByNameAndSiteId.getId().equals(siteSAMLUser.getId())) {
      throw new IllegalArgumentException("Another user by the same userName and siteId already exists");
    }

    // When the user already exists, the row is rebuilt from the stored user, so only the
    // authentication type and user name come from the argument. Other fields, such as site ID and
    // authentication ID, keep their stored values; an incoming object with a new site ID but an
    // existing user ID stays on the old site.
    final SiteSAMLUser existingById = getById(siteSAMLUser.getId());
    final DdbSiteSamlUserRow row;
    if (existingById == null) {
      row = new DdbSiteSamlUserRow(siteSAMLUser);
    } else {
      row = new DdbSiteSamlUserRow(existingById);
      row.setUserAuthenticationType(siteSAMLUser.getAuthenticationType());
      row.setUserName(siteSAMLUser.getUserName());
    }

    m_dynamoDBMapper.save(row);
  }

  @Override
  @Timed
  public void delete(final UUID userId) {
    // An unknown ID does nothing. Building the row from the stored user gives the delete the
    // user's real partition and sort key values.
    final SiteSAMLUser existing = getById(userId);
    if (existing != null) {
      m_dynamoDBMapper.delete(new DdbSiteSamlUserRow(existing));
    }
  }

  @Override
  @Timed
  public void deleteBySiteId(final UUID siteId) {
    // Each pass checks for a remaining row with a one-item query, then queries all rows for the
    // site and batch-deletes them. The loop ends only when the existence check comes back empty.
    while (existBySiteId(siteId)) {
      PaginatedList<DdbSiteSamlUserRow> result = getUserRowsBySiteId(siteId);
      batchDelete(result);
    }
  }

  @Override
  @Timed
  public boolean existBySiteId(final UUID siteId) {
    // A per-page limit of 1 keeps the existence check to the smallest first page.
    return !getUserRowsBySiteId(siteId, 1).isEmpty();
  }

  @Override
  @Timed
  public List<SiteSAMLUser> getAll() {
    // A scan reads the whole table and keeps only items whose sort key starts with USER_INFO, so
    // its cost grows with all rows, not just user rows.
    final DynamoDBScanExpression scanExpression = new DynamoDBScanExpression().withFilterConditionEntry("sortKey",
                                                                                                        beginsWithCondition(InfoHint.USER_INFO));
    final Collection<DdbSiteSamlUserRow> results = m_dynamoDBMapper.scan(DdbSiteSamlUserRow.class, scanExpression);
    return results.stream().map(this::getEntity).collect(Collectors.toList());
  }

  @Override
  @Timed
  public SiteSAMLUser getById(final UUID id) {
    // The probe row carries only the user ID and is passed to the inherited getAll. Guava's
    // getOnlyElement returns null when nothing matches and throws IllegalArgumentException if more
    // than one user matches.
    final DdbSiteSamlUserRow row = new DdbSiteSamlUserRow();
    row.setUserId(id);
    return Iterables.getOnlyElement(getAll(DdbSiteSamlUserRow.class, row), null);
  }

  @Override
  @Timed
  public List<SiteSAMLUser> getByIds(final Collection<UUID> ids) {
    // Duplicate IDs are looked up once, and IDs with no stored user are dropped from the result.
    return ids.stream()
              .distinct()
              .map(this::getById)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());

  }

  @Override
  @Timed
  public List<SiteSAMLUser> getBySiteId(final UUID siteId) {
    final Collection<DdbSiteSamlUserRow> results = getUserRowsBySiteId(siteId);
    return results.stream().map(this::getEntity).collect(Collectors.toList());
  }

  @Override
  @Timed
  public List<SiteSAMLUser> getByUserName(final String userName) {
    // A null or empty name returns an empty list without querying.
    if (StringUtils.isEmpty(userName)) {
      return Collections.emptyList();
    }

    // The probe row carries only the user name, and no site condition is added, so matches from
    // every site are returned.
    final DdbSiteSamlUserRow row = new DdbSiteSamlUserRow();
    row.setUserName(userName);
    final DynamoDBQueryExpression<DdbSiteSamlUserRow> queryExpression = new DynamoDBQueryExpression<DdbSiteSamlUserRow>().withHashKeyValues(row)
                                                                                                                          .withIndexName(
                                                                                                                                         "sitesaml-gsi-2")
                                                                                                                          .withConsistentRead(
                                                                                                                                              false);
    final Collection<DdbSiteSamlUserRow> results = m_dynamoDBMapper.query(DdbSiteSamlUserRow.class, queryExpression);
    return results.stream().map(this::getEntity).collect(Collectors.toList());
  }

  @Override
  @Timed
  public SiteSAMLUser getByUserNameAndSiteId(final String userName, final UUID siteId) {
    // A missing site ID or an empty name returns null without querying.
    if (siteId == null || StringUtils.isEmpty(userName)) {
      return null;
    }

    final DdbSiteSamlUserRow row = new DdbSiteSamlUserRow();
    row.setSiteId(siteId);
    row.setUserName(userName);
    // The equality condition on partitionKey narrows the name match to the one site.
    // getOnlyElement then gives null for no match and throws IllegalArgumentException if two rows
    // match.
    final DynamoDBQueryExpression<DdbSiteSamlUserRow> queryExpression = new DynamoDBQueryExpression<DdbSiteSamlUserRow>().withHashKeyValues(row)
                                                                                                                          .withRangeKeyCondition("partitionKey",
                                                                                                                                                 equalsCondition(siteId.toString()))
                                                                                                                          .withIndexName(
                                                                                                                                         "sitesaml-gsi-2")
                                                                                                                          .withConsistentRead(
                                                                                                                                              false);
    final Collection<DdbSiteSamlUserRow> results = m_dynamoDBMapper.query(DdbSiteSamlUserRow.class, queryExpression);
    final DdbSiteSamlUserRow result = Iterables.getOnlyElement(results, null);
    return getEntity(result);
  }

  @Override
  @Timed
  public List<SiteSAMLUser> getUsersBySiteIdAndAuthenticationType(final UUID siteId,
                                                                  final UserConfiguration.AuthenticationType authenticationType) {
    // Null inputs return null rather than an empty list, unlike getByUserName, so callers must
    // check for null.
    if (siteId == null || authenticationType == null) {
      return null;
    }

    final DdbSiteSamlUserRow row = new DdbSiteSamlUserRow();
    row.setUserAuthenticationType(authenticationType);
    row.setSiteId(siteId);
    // The probe row carries the authentication type and site ID for the sitesaml-gsi-3 lookup. The
    // partitionKey condition keeps results to this one site.
    final DynamoDBQueryExpression<DdbSiteSamlUserRow> queryExpression = new DynamoDBQueryExpression<DdbSiteSamlUserRow>().withHashKeyValues(row)
                                                                                                                          .withRangeKeyCondition("partitionKey",
                                                                                                                                                 equalsCondition(siteId.toString()))
                                                                                                                          .withIndexName(
                                                                                                                                         "sitesaml-gsi-3")
                                                                                                                          .withConsistentRead(
                                                                                                                                              false);
    final Collection<DdbSiteSamlUserRow> results = m_dynamoDBMapper.query(DdbSiteSamlUserRow.class, queryExpression);
    return results.stream().map(this::getEntity).collect(Collectors.toList());
  }

  @Override
  protected SiteSAMLUser getEntity(final DdbSiteSamlUserRow row) {
    // A null row becomes null, which getByUserNameAndSiteId relies on when no user matches.
    if (null == row) {
      return null;
    }

    return new SiteSAMLUser(row.getUserId(),
                            row.getSiteId(),
                            row.getUserName(),
                            row.getUserAuthenticationId(),
                            row.getUserAuthenticationType());
  }

  /**
   * Passing a null limit leaves page size to the service, and iterating the result loads every
   * page for the site.
   */
  private PaginatedList<DdbSiteSamlUserRow> getUserRowsBySiteId(final UUID siteId) {
    return getUserRowsBySiteId(siteId, null);
  }

  private PaginatedList<DdbSiteSamlUserRow> getUserRowsBySiteId(final UUID siteId, final Integer limitPerPageRequest) {
    final DynamoDBQueryExpression<DdbSiteSamlUserRow> queryExpression = new DynamoDBQueryExpression<DdbSiteSamlUserRow>()
                                                                                                                          .withHashKeyValues(
                                                                                                                                             new DdbSiteSamlUserRow().withPartitionKey(siteId.toString()))
                                                                                                                          .withRangeKeyCondition("sortKey",
                                                                                                                                                 beginsWithCondition(InfoHint.USER_INFO));
    // A null or non-positive limit leaves pages unbounded. A positive limit caps items per page
    // request, not the total, because the paginated list keeps loading pages as it is iterated.
    if (null != limitPerPageRequest && limitPerPageRequest > 0) {
      queryExpression.setLimit(limitPerPageRequest);
    }

    return m_dynamoDBMapper.query(DdbSiteSamlUserRow.class, queryExpression);
  }

}
