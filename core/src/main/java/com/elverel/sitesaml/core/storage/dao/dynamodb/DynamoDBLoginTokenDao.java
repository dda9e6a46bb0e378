/*
 * Saves each login token as Java-serialized bytes in one row keyed by the token id, with its
 * expiration in epoch seconds for DynamoDB's native TTL to act on. Writes skip tokens that have
 * already expired, reads turn missing or unreadable rows into null, and cleanup does nothing
 * because expired rows are removed by DynamoDB itself.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;

import java.nio.ByteBuffer;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.util.SerializationUtils;

/**
 * {@link DynamoDBMapper}-based DAO for {@link LoginToken}s using native expiration.
 * Note that expired tokens may be returned from {@link #getById(UUID)} or
 * {@link #getByIds(Collection)}.
 *
 */
public class DynamoDBLoginTokenDao extends AbstractDynamoDBDao<LoginToken, DdbLoginTokenRow>
        implements ILoginTokenDao
{

    // Use this to check when a token has expired.
    private final Clock m_clock;

    /**
     * The clock supplies "now" for both the expiry check and the stored creation time.
     */
    public DynamoDBLoginTokenDao(DynamoDBMapper dynamoDBMapper, Clock clock) {
        super(dynamoDBMapper);
        m_clock = clock;
    }

    @Override
    public void createOrUpdate(LoginToken object) {
        byte[] bytes = SerializationUtils.serialize(object);
        Instant now = m_clock.instant();
        // Seconds from now to expiration, truncated toward zero: 30.7 seconds ahead gives 30, and
        // 0.5 seconds past gives 0, so a token less than a second past expiry is still saved.
        long ttl = now.until(object.getExpiration(), ChronoUnit.SECONDS);
        if (ttl < 0) {
            m_logger.warn("Not creating LoginToken with expiration in the past");
            return;
        }

        // The expiration is stored as epoch seconds, the form DynamoDB TTL reads; the creation
        // time is only an ISO date-time string.
        DdbLoginTokenRow row = new DdbLoginTokenRow()
                .withPartitionKey(object.getId().toString())
                .withCreationTime(DdbLoginTokenRow.formatInstantAsIsoDateTime(now))
                .withExpirationTime(object.getExpiration().getEpochSecond());
        row.setTokenData(ByteBuffer.wrap(bytes));

        m_dynamoDBMapper.save(row);
    }

    @Override
    public void delete(UUID id) {
        m_dynamoDBMapper.delete(new DdbLoginTokenRow()
                .withPartitionKey(id.toString()));

    }

    @Override
    public List<LoginToken> getAll() {
        return getAll(DdbLoginTokenRow.class, DdbLoginTokenRow::new);
    }

    @Override
    public LoginToken getById(UUID id) {
        return getEntity(m_dynamoDBMapper.load(DdbLoginTokenRow.class, id.toString(),
                InfoHint.TOKEN_INFO.toString()));
    }

    @Override
    public List<LoginToken> getByIds(Collection<UUID> ids) {
        return ids.stream()
                .distinct()
                .map(this::getById)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void cleanupExpired(Instant now) {
        // Nothing to delete here; DynamoDB removes rows whose expiration time has passed.
        m_logger.debug("cleanupExpired is a no-op because entities are created using native TTL");
    }

    @Override
    protected LoginToken getEntity(DdbLoginTokenRow row) {
        if (null == row) {
            return null;
        }

        // Uses the buffer's backing array as the whole serialized token.
        byte[] bytes = row.getTokenData().array();

        LoginToken loginToken;
        try {
            // A ClassCastException is also a RuntimeException, so bytes of the wrong type are
            // logged and treated as a missing token, like corrupt bytes.
            loginToken = (LoginToken) SerializationUtils.deserialize(bytes);
        } catch (RuntimeException e) {
            m_logger.error("Error deserializing login token", e);
            return null;
        }

        m_logger.debug("getEntity[row] -> {} bytes", bytes.length);

        return loginToken;
    }

}
