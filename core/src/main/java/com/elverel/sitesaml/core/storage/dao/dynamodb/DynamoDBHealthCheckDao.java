/*
 * Reports storage health by scanning at most one item from every required table, each through the
 * client it is paired with, in parallel. It returns true only when every scan succeeds. A missing
 * table or a DynamoDB internal error is logged and reported as false, while any other exception
 * propagates to the caller.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a required DynamoDB table exists and is scannable.
 *
 */

public class DynamoDBHealthCheckDao implements IHealthCheckDao {

    private final Map<AmazonDynamoDB, String> m_requiredTableNames;
    private final Logger m_log = LoggerFactory.getLogger(getClass());

    public DynamoDBHealthCheckDao(Map<AmazonDynamoDB, String> requiredTableNames) {
        // Wrapped so this class cannot change the map; the wrapper is a view, so later changes
        // made through the caller's map are still seen.
        m_requiredTableNames = Collections.unmodifiableMap(requiredTableNames);
    }

    @Timed
    @Override
    public boolean healthy() throws Exception {
        try {
            // An exception thrown on a worker thread is rethrown in the calling thread, so the
            // catch clauses below still apply.
            m_requiredTableNames.entrySet().parallelStream().forEach(entry -> {
                AmazonDynamoDB dynamoDB = entry.getKey();
                String tableName = entry.getValue();
                // A one-item limit keeps each check cheap while still proving the table exists and
                // can be read.
                ScanRequest request = new ScanRequest(tableName).withLimit(1);
                dynamoDB.scan(request);
            });

            return true;
        } catch (ResourceNotFoundException e) {
            m_log.error("Health check FAILED! Required DynamoDB table doesn't exist: {}", e.getMessage());
            return false;
        } catch (InternalServerErrorException e) {
            m_log.error("Health check FAILED! DynamoDB reported an internal error: {}", e.getMessage());
            return false;
        }
    }

}
