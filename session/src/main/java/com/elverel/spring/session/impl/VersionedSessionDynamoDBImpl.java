/*
 * Stores sessions in DynamoDB as rows holding the Java-serialized session, its version, creation
 * time, an expiry time and an optional site ID, keyed by session ID. Writes are conditional saves
 * that succeed only when no row exists or the stored version equals the caller's, turning a failed
 * condition into VersionMismatchException. Reads load the row, treat rows past their expiry as
 * missing and deserialize the data; version lookups go through the same read. Optional histograms
 * record the version and size of each successful write.
 */
package com.elverel.spring.session.impl;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBSaveExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ConditionalOperator;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.ImmutableMap;
import com.elverel.sitesaml.core.storage.dao.dynamodb.AbstractDynamoDBDao;
import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.SerializationUtils;

public class VersionedSessionDynamoDBImpl extends AbstractDynamoDBDao<VersionedSession, DynamoDBSessionRow> implements VersionedSessionDao {

    /**
     * Upper bound on serialized session bytes; anything larger is refused before a save is
     * attempted.
     */
    private static final int MAX_SESSION_SIZE_BYTES = 399000;
    private final VersionedSessionFactory<?> m_factory;

    private Histogram m_versionStats;

    private Histogram m_sizeStats;

    public VersionedSessionDynamoDBImpl(final DynamoDBMapper dynamoDBMapper, final VersionedSessionFactory<?> factory) {
        super(dynamoDBMapper);
        m_factory = factory;
    }

    /**
     * Builds and saves the next version; siteId may be null, in which case no site ID is set on
     * the row.
     */
    public VersionedSession createOrUpdate(final VersionedSession currentVersionSession, final UUID siteId) throws VersionMismatchException {
        final VersionedSession nextVersionSession = m_factory.nextVersion(currentVersionSession);

        final String id = nextVersionSession.getId();
        // Expiry in epoch seconds, taken from the next-version copy's last access time and max
        // inactive interval.
        final long ttl = getTtl(nextVersionSession);
        final byte[] bytes = SerializationUtils.serialize(nextVersionSession);
        final long nextVersion = nextVersionSession.getVersion();

        // Example: a 400000-byte session exceeds 399000, so the stored row for this ID is deleted
        // and IllegalArgumentException is thrown instead of a version mismatch.
        if (bytes.length > MAX_SESSION_SIZE_BYTES) {
            // The session is too large to store: delete it and fail
            delete(id);
            m_logger.error("Session data exceeded DynamoDB size limit and was deleted. Debug info: creation time={}, attribute names={}",
                    nextVersionSession.getCreationTime(), nextVersionSession.getAttributeNames());
            throw new IllegalArgumentException("Session data exceeded DynamoDB size limit and was deleted");
        }
        final DynamoDBSessionRow row = new DynamoDBSessionRow()
            .withPartitionKey(id)
            .withCreationTime(DynamoDBSessionRow.formatInstantAsIsoDateTime(nextVersionSession.getCreationTime()))
            .withExpirationTime(ttl);
        row.setSessionData(ByteBuffer.wrap(bytes));
        row.setVersion(nextVersionSession.getVersion());
        if (siteId != null) {
            row.setSiteId(siteId.toString());
        }
        final DynamoDBSaveExpression saveExpression = new DynamoDBSaveExpression();
        // The two conditions are joined with OR below, so the save applies when the key is absent
        // or the stored version equals the caller's version. Example: a caller at version 7 writes
        // version 8 only if no row exists or the row holds 7.
        final Map<String, ExpectedAttributeValue> expectedAttributes = ImmutableMap.<String,ExpectedAttributeValue>builder()
                // partitionKey doesn't exist currently
                .put("partitionKey", new ExpectedAttributeValue().withExists(false))
                // partitionKey exists and current version matches (equals)
                .put("version", new ExpectedAttributeValue(new AttributeValue()
                        .withN(String.valueOf(currentVersionSession.getVersion())))
                        .withComparisonOperator(ComparisonOperator.EQ))
                .build();
        saveExpression.setExpected(expectedAttributes);
        saveExpression.setConditionalOperator(ConditionalOperator.OR);

        try {
            m_dynamoDBMapper.save(row, saveExpression);
        }
        catch (ConditionalCheckFailedException ex) {
            m_logger.debug("createOrUpdate[id={}, ttl={}, version={}, size={}] - conditional update was not applied. Throwing VersionMismatch Exception",
                    id, ttl, nextVersion, bytes.length);
            throw new VersionMismatchException();
        }
        m_logger.debug("createOrUpdate[id={}, ttl={}, version={}, size={}] - conditional update/insert was applied",
                id, ttl, nextVersion, bytes.length);
        updateStats(nextVersion, bytes.length);
        return nextVersionSession;
    }

    @Override
    @Timed
    public VersionedSession createOrUpdate(final VersionedSession currentVersionSession) throws VersionMismatchException {
        return createOrUpdate(currentVersionSession, null);
    }

    @Override
    @Timed
    public VersionedSession getById(final String id) {
        final DynamoDBSessionRow row = m_dynamoDBMapper.load(DynamoDBSessionRow.class, id);
        // A row whose expiration time, in epoch seconds, is already past is reported as missing
        // even though it is still stored.
        if (row == null || expired(Instant.ofEpochSecond(row.getExpirationTime()))) {
            return null;
        }
        return getEntity(row);
    }

    @Override
    @Timed
    public void delete(final String id) {
        m_dynamoDBMapper.delete(new DynamoDBSessionRow().withPartitionKey(id));
    }

    @Override
    @Timed
    public void deleteAll() {
        // Scans the full table and issues one delete per row, so cost grows with the number of
        // stored sessions.
        final Collection<DynamoDBSessionRow> scanResult = m_dynamoDBMapper.scan(DynamoDBSessionRow.class, new DynamoDBScanExpression());
        scanResult
            .stream()
            .forEach(row -> delete(row.getPartitionKey()));
    }

    @Override
    @Timed
    public Long getVersion(final String id) {
        // Loads and deserializes the whole session; an expired or undeserializable row yields
        // null.
        final VersionedSession versionedSession = getById(id);
        if (versionedSession != null) {
            return versionedSession.getVersion();
        }
        return null;
    }

    protected boolean expired(final Instant instant) {
        return instant.isBefore(Instant.now());
    }

    protected long getTtl(VersionedSession session) {
        // Example: last access at epoch second 1000 with a 1800-second interval gives 2800; if
        // that is already past, now plus one second is used so the row still gets a future expiry.
        Instant instant = session.getLastAccessedTime().plus(session.getMaxInactiveInterval());
        if (expired(instant)) {
            instant = Instant.now().plusSeconds(1);
            m_logger.warn("getTtl[session id={}] returning the minimum TTL value of 1 second because the session has expired", session.getId());
        }
        return instant.getEpochSecond();
    }

    @Override
    @Timed
    protected VersionedSession getEntity(DynamoDBSessionRow row) {
        // Data that fails to deserialize is logged and returned as null, which getById passes on
        // as not found.
        final byte[] bytes = row.getSessionData().array();
        VersionedSession versionedSession;
        try {
            versionedSession = (VersionedSession) SerializationUtils.deserialize(bytes);
        } catch (RuntimeException e) {
            m_logger.error("Error deserializing session data ", e);
            return null;
        }
        m_logger.debug("getEntity[row] -> {} bytes", bytes.length);
        return versionedSession;
    }

    protected void updateStats(final long version, final int length) {
        // Each histogram is optional and skipped while null.
        if (m_versionStats != null) {
            m_versionStats.update(version);
        }
        if (m_sizeStats != null) {
            m_sizeStats.update(length);
        }
    }

    public void setVersionHistogram(Histogram versionStats) {
        this.m_versionStats = versionStats;
    }

    public void setSizeHistogram(Histogram sizeStats) {
        this.m_sizeStats = sizeStats;
    }
}
