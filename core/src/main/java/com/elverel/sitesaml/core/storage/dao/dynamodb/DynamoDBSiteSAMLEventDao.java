/*
 * Stores site SAML events as DynamoDB rows under the site ID partition key. Each row holds the
 * whole event serialized as JSON, a creation time, an epoch-millisecond timestamp, and an
 * expiration time m_duration after the event. getAllEventsForSite queries rows whose sort key
 * begins with EVENT_INFO in descending sort-key order and deserializes each row's JSON back into
 * an event. purgeAllEventsPriorTo does nothing, so the only age limit written is the per-row
 * expiration time.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.PaginatedList;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The DynamoDB implementation of the DAO to manage events.
 *
 */
public class DynamoDBSiteSAMLEventDao extends AbstractDynamoDBDao<SiteSAMLEvent, DdbSiteSamlEventRow> implements ISiteSAMLEventDao {

  /**
   * Retention added to each event's timestamp; the sum is stored in epoch seconds. For example, a
   * timestamp of 1000 s plus a 30-day duration gives 1000 + 2592000 = 2593000.
   */
  private final Duration m_duration;
  private final ObjectMapper m_jsonMapper;

  public DynamoDBSiteSAMLEventDao(final DynamoDBMapper dynamoDBMapper, final Duration duration) {
    super(dynamoDBMapper);
    m_duration = duration;
    m_jsonMapper = new ObjectMapper();
  }

  @Override
  public void create(final SiteSAMLEvent siteSAMLEvent) {
    // The creation time is formatted as an ISO date-time string. The expiration time is a plain
    // epoch-second number, unlike the millisecond timestamp stored next.
    final DdbSiteSamlEventRow row = new DdbSiteSamlEventRow().withPartitionKey(siteSAMLEvent.getSiteId().toString())
                                                             .withCreationTime(DdbSiteSamlEventRow.formatInstantAsIsoDateTime(siteSAMLEvent.getTimestamp()))
                                                             .withExpirationTime(siteSAMLEvent.getTimestamp().plus(m_duration).getEpochSecond());
    row.setTimestamp(siteSAMLEvent.getTimestamp().toEpochMilli());
    try {
      // The entire event object is serialized, and getEntity reads events back from this column
      // alone.
      row.setEventData(m_jsonMapper.writeValueAsString(siteSAMLEvent));
    } catch (final JsonProcessingException e) {
      throw new RuntimeException(e);
    }

    m_dynamoDBMapper.save(row);
  }

  @Override
  @Timed
  public void purgeAllEventsPriorTo(final Instant cutoff) {
    // NO-OP
  }

  @Override
  @Timed
  public List<SiteSAMLEvent> getAllEventsForSite(final UUID siteId, final int limit) {
    // withScanIndexForward(false) returns rows in descending sort-key order. The read is
    // eventually consistent, so a just-saved event may not appear yet.
    final DynamoDBQueryExpression<DdbSiteSamlEventRow> queryExpression = new DynamoDBQueryExpression<DdbSiteSamlEventRow>()
                                                                                                                            .withHashKeyValues(
                                                                                                                                               new DdbSiteSamlEventRow().withPartitionKey(siteId.toString()))
                                                                                                                            .withRangeKeyCondition("sortKey",
                                                                                                                                                   beginsWithCondition(InfoHint.EVENT_INFO))
                                                                                                                            .withScanIndexForward(
                                                                                                                                                  false)
                                                                                                                            .withConsistentRead(false);
    // The query limit only caps items per page request, and the paginated list can fetch further
    // pages while it is iterated, so the loop also stops once limit items are collected. A limit
    // of zero or less means no cap; for example, a limit of 5 stops after the fifth row.
    if (limit > 0) {
      queryExpression.setLimit(limit);
    }

    final PaginatedList<DdbSiteSamlEventRow> results = m_dynamoDBMapper.query(DdbSiteSamlEventRow.class, queryExpression);
    final List<SiteSAMLEvent> retList = new ArrayList<>();
    for (final DdbSiteSamlEventRow row : results) {
      retList.add(getEntity(row));
      if (limit > 0 && retList.size() >= limit) {
        break;
      }
    }

    return retList;
  }

  @Override
  protected SiteSAMLEvent getEntity(final DdbSiteSamlEventRow row) {
    // No null check is made here. Any failure while reading the JSON is rethrown as an unchecked
    // exception.
    final String data = row.getEventData();
    try {
      return m_jsonMapper.readValue(data, SiteSAMLEvent.class);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

}
