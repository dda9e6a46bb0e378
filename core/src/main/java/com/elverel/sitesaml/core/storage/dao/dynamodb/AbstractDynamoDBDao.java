/*
 * Shares the DynamoDB mapper plumbing of the concrete DAOs. Every row kind shown maps to one table
 * and is told apart by its sort key. Listing a kind queries the global secondary index whose hash
 * key is that sort key, then maps each row through the subclass's getEntity. The two static
 * helpers build key conditions that match a sort-key prefix or an exact value.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.PaginatedList;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the {@link DynamoDBMapper}-based DAOs. E is the entity type, R the row type.
 */
public abstract class AbstractDynamoDBDao<E, R> {

    /**
     * Keyed by sortKey and ordered by partitionKey, so it lists every row of one kind.
     */
    private static final String GSI_1 = "sitesaml-gsi-1";

    protected final Logger m_logger = LoggerFactory.getLogger(getClass());

    protected final DynamoDBMapper m_dynamoDBMapper;

    protected AbstractDynamoDBDao(DynamoDBMapper dynamoDBMapper) {
        m_dynamoDBMapper = dynamoDBMapper;
    }

    /**
     * Converts a row to its entity.
     */
    protected abstract E getEntity(R row);

    /**
     * Returns every row that has the default sort key of a new row from the supplier.
     */
    protected List<E> getAll(Class<R> rowClass, Supplier<R> rowSupplier) {
        // A new row already carries its class's default sortKey, for example TOKEN_INFO for
        // DdbLoginTokenRow. That default alone is enough as the index hash key, with no setter
        // called.
        return getAll(rowClass, rowSupplier.get());
    }

    /**
     * Returns every row with the sort key of hashKeyRow, found through sitesaml-gsi-1.
     */
    protected List<E> getAll(Class<R> rowClass, R hashKeyRow) {
        // The mapper's paginated list fetches further pages as the stream walks it, so every row
        // of the kind ends up in the returned list.
        return getPaginatedList(rowClass, hashKeyRow, GSI_1).stream()
                .map(this::getEntity)
                .collect(Collectors.toList());
    }

    /**
     * Queries the index by the index hash key set on hashKeyRow. Index reads are eventually
     * consistent.
     */
    protected PaginatedList<R> getPaginatedList(Class<R> rowClass, R hashKeyRow, String indexName) {
        DynamoDBQueryExpression<R> queryExpression = new DynamoDBQueryExpression<R>()
                .withHashKeyValues(hashKeyRow)
                .withIndexName(indexName)
                .withConsistentRead(false);
        return m_dynamoDBMapper.query(rowClass, queryExpression);
    }

    protected void batchDelete(List<R> rows) {
        // Deletion is by primary key, so each row must carry both partitionKey and sortKey.
        m_dynamoDBMapper.batchDelete(rows);
    }

    /**
     * A prefix match on the hint's string form, letting one query select every sort key that
     * starts with it.
     */
    protected static Condition beginsWithCondition(InfoHint infoHint) {
        return new Condition()
                .withComparisonOperator(ComparisonOperator.BEGINS_WITH)
                .withAttributeValueList(new AttributeValue().withS(infoHint.toString()));
    }

    /**
     * An exact string match, for keys known in full.
     */
    protected static Condition equalsCondition(String value) {
        return new Condition()
                .withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(new AttributeValue().withS(value));
    }
}
