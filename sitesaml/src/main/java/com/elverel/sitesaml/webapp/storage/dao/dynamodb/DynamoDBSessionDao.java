/*
 * Stores versioned sessions in DynamoDB through the inherited mapper-based implementation and adds
 * per-site handling. createOrUpdate reads the site id from the session with SessionDaoUtil and
 * hands it to the parent's two-argument write, which may throw VersionMismatchException.
 * deleteBySiteId queries the sitesaml-session-gsi-1 index for rows with that site id, then
 * batch-deletes them.
 */
package com.elverel.sitesaml.webapp.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.PaginatedList;
import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.SessionDaoUtil;
import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionFactory;
import com.elverel.spring.session.impl.DynamoDBSessionRow;
import com.elverel.spring.session.impl.VersionedSessionDynamoDBImpl;

import java.util.UUID;

/**
 * Session DAO for DynamoDB
 **/
public class DynamoDBSessionDao extends VersionedSessionDynamoDBImpl implements ISessionDao
{

    public DynamoDBSessionDao(DynamoDBMapper dynamoDBMapper, VersionedSessionFactory<?> factory)
    {
        super(dynamoDBMapper, factory);
    }

    @Timed
    public VersionedSession createOrUpdate(VersionedSession versionedExpiringSession) throws VersionMismatchException
    {
        // The site id is derived from the session itself on every write, so callers pass only the
        // session.
        return super.createOrUpdate(versionedExpiringSession, SessionDaoUtil.getSiteId(versionedExpiringSession));
    }

    @Timed
    @Override
    public void deleteBySiteId(UUID siteId)
    {
        // The template row carries only the site id, which is the value the index query looks up.
        DynamoDBSessionRow sessionQueryTemplate = new DynamoDBSessionRow();
        // siteId must not be null, because toString() would throw before any query runs.
        sessionQueryTemplate.setSiteId(siteId.toString());
        PaginatedList<DynamoDBSessionRow> queryResult = getPaginatedList(DynamoDBSessionRow.class,
                sessionQueryTemplate, "sitesaml-session-gsi-1");
        // Deletes every row returned for that site, which may span several result pages.
        batchDelete(queryResult);
    }
}
