/*
 * Stand-in for DynamoDB Local (not used by this project: vendor licence). Written for this project
 * from its callers: it hands out an in-memory DynamoDB ({@link InMemoryDynamoDB}).
 */
package com.amazonaws.services.dynamodbv2.local.embedded;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.local.shared.access.AmazonDynamoDBLocal;

import java.io.File;

public final class DynamoDBEmbedded {

    private DynamoDBEmbedded() {
    }

    /** A new, empty in-memory database. */
    public static AmazonDynamoDBLocal create() {
        InMemoryDynamoDB db = new InMemoryDynamoDB();
        return new AmazonDynamoDBLocal() {
            @Override
            public AmazonDynamoDB amazonDynamoDB() {
                return db;
            }

            @Override
            public void shutdown() {
                db.shutdown();
            }
        };
    }

    /** As {@link #create()}: the stand-in keeps its data in memory only, the directory is not used. */
    public static AmazonDynamoDBLocal create(File directory) {
        return create();
    }
}
