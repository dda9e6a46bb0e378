/*
 * Stand-in for DynamoDB Local (not used by this project: vendor licence). Written for this project
 * from its callers: a handle on an in-memory DynamoDB.
 */
package com.amazonaws.services.dynamodbv2.local.shared.access;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;

public interface AmazonDynamoDBLocal {

    /** The client that talks to this in-memory database. */
    AmazonDynamoDB amazonDynamoDB();

    /** Drops the database. */
    void shutdown();
}
