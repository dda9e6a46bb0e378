/*
 * Stand-in for DynamoDB Local (not used by this project: vendor licence), written for this project
 * from what its callers need: an in-memory DynamoDB that really performs the calls DynamoDBMapper v1
 * and the health check make, with the legacy parameters they send:
 * CreateTable (with global secondary indexes; tables are ACTIVE at once), DescribeTable, GetItem,
 * PutItem, UpdateItem (AttributeUpdates PUT / DELETE), DeleteItem (legacy Expected +
 * ConditionalOperator; ReturnValues NONE, ALL_OLD, ALL_NEW), Query (KeyConditions on the table or a
 * global secondary index, QueryFilter, ScanIndexForward, Limit / ExclusiveStartKey), Scan (ScanFilter,
 * Limit / ExclusiveStartKey) and BatchWriteItem, on scalar attributes (S, N, B) with the operators EQ
 * and BEGINS_WITH.
 * Expression parameters (ConditionExpression, KeyConditionExpression, ...), local secondary indexes,
 * parallel scans and every other operation are not supported: the other operations keep
 * AbstractAmazonDynamoDB's UnsupportedOperationException. Data lives in memory only; nothing is
 * ever written to disk, also when the instance was created for a file. All calls are synchronized.
 */
package com.amazonaws.services.dynamodbv2.local.embedded;

import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.canon;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.cmp;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.compare;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.copy;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.eq;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.error;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.require;
import static com.amazonaws.services.dynamodbv2.local.embedded.InMemoryValues.type;

import com.amazonaws.services.dynamodbv2.AbstractAmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.BillingModeSummary;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class InMemoryDynamoDB extends AbstractAmazonDynamoDB {

    private static final Set<String> RANGE_KEY_OPERATORS = Set.of("EQ", "BEGINS_WITH");

    /** Key attributes of a table or index; range is null for a hash-only key. */
    private record Index(String name, String hash, String range) {
    }

    private static final class Table {
        final CreateTableRequest definition;
        final Date created = new Date();
        final Index key;
        final Map<String, String> types = new HashMap<>();
        final Map<String, Index> indexes = new LinkedHashMap<>();
        /** Items by the canonical string of their table key. */
        final Map<String, Map<String, AttributeValue>> items = new HashMap<>();

        Table(CreateTableRequest definition) {
            this.definition = definition;
            definition.getAttributeDefinitions().forEach(d -> types.put(d.getAttributeName(), d.getAttributeType()));
            key = index(null, definition.getKeySchema());
        }

        Index index(String name, List<KeySchemaElement> schema) {
            require(schema != null && !schema.isEmpty() && schema.size() <= 2, "Invalid KeySchema");
            String hash = null;
            String range = null;
            for (KeySchemaElement e : schema) {
                require(types.containsKey(e.getAttributeName()),
                        "One or more parameter values were invalid: Some index key attributes are not defined in AttributeDefinitions");
                if ("HASH".equals(e.getKeyType())) {
                    hash = e.getAttributeName();
                } else {
                    require("RANGE".equals(e.getKeyType()), "Invalid KeyType " + e.getKeyType());
                    range = e.getAttributeName();
                }
            }
            require(hash != null, "No HASH key in KeySchema");
            return new Index(name, hash, range);
        }

        boolean isKey(String attribute) {
            return attribute.equals(key.hash) || attribute.equals(key.range);
        }

        /** The canonical key string of an item or key; exact: the map must hold the key attributes only. */
        String keyString(Map<String, AttributeValue> item, boolean exact) {
            require(item != null && (!exact || item.size() == (key.range == null ? 1 : 2)),
                    "The provided key element does not match the schema");
            StringBuilder s = new StringBuilder(keyValue(item, key.hash));
            if (key.range != null) {
                s.append('\u0000').append(keyValue(item, key.range));
            }
            return s.toString();
        }

        private String keyValue(Map<String, AttributeValue> item, String attribute) {
            AttributeValue v = item.get(attribute);
            require(v != null && types.get(attribute).equals(type(v)), "The provided key element does not match the schema");
            checkKeyValue(attribute, v);
            return canon(v);
        }

        private static void checkKeyValue(String attribute, AttributeValue v) {
            require(v.getS() == null ? v.getB() == null || v.getB().remaining() > 0 : !v.getS().isEmpty(),
                    "One or more parameter values are not valid. The AttributeValue for a key attribute cannot contain an empty value: "
                    + attribute);
        }

        /** Checks every value is set and every table or index key attribute has its defined type. */
        void validateItem(Map<String, AttributeValue> item) {
            require(item != null, "Item is required");
            keyString(item, false);
            item.forEach((name, v) -> {
                require(type(v) != null, "One or more parameter values were invalid: An AttributeValue may not be empty (attribute " + name + ")");
                String defined = types.get(name);
                if (defined != null) {
                    require(defined.equals(type(v)), "One or more parameter values were invalid: Type mismatch for Index Key " + name);
                    checkKeyValue(name, v);
                }
            });
        }

        /** The items of the table (index null) or of a global secondary index: those holding its key attributes. */
        List<Map<String, AttributeValue>> members(Index index) {
            return items.values().stream()
                    .filter(i -> index == null || (i.containsKey(index.hash) && (index.range == null || i.containsKey(index.range))))
                    .collect(Collectors.toList());
        }

        /** The attributes that order and identify items of the table or an index, as LastEvaluatedKey holds them. */
        List<String> order(Index index) {
            Set<String> attributes = new LinkedHashSet<>();
            for (Index i : index == null ? List.of(key) : List.of(index, key)) {
                attributes.add(i.hash);
                if (i.range != null) {
                    attributes.add(i.range);
                }
            }
            return new ArrayList<>(attributes);
        }

        TableDescription describe() {
            List<GlobalSecondaryIndexDescription> gsis = definition.getGlobalSecondaryIndexes() == null ? null
                    : definition.getGlobalSecondaryIndexes().stream().map(g -> new GlobalSecondaryIndexDescription()
                            .withIndexName(g.getIndexName())
                            .withKeySchema(g.getKeySchema())
                            .withProjection(g.getProjection())
                            .withIndexStatus("ACTIVE")
                            .withItemCount((long) members(indexes.get(g.getIndexName())).size())
                            .withIndexSizeBytes(0L)
                            .withIndexArn(arn() + "/index/" + g.getIndexName()))
                    .collect(Collectors.toList());
            String billing = definition.getBillingMode() == null ? "PROVISIONED" : definition.getBillingMode();
            return new TableDescription()
                    .withTableName(definition.getTableName())
                    .withTableArn(arn())
                    .withTableStatus("ACTIVE")
                    .withCreationDateTime(created)
                    .withAttributeDefinitions(definition.getAttributeDefinitions())
                    .withKeySchema(definition.getKeySchema())
                    .withGlobalSecondaryIndexes(gsis)
                    .withBillingModeSummary(new BillingModeSummary().withBillingMode(billing))
                    .withItemCount((long) items.size())
                    .withTableSizeBytes(0L);
        }

        private String arn() {
            return "arn:aws:dynamodb:embedded:000000000000:table/" + definition.getTableName();
        }
    }

    /** One page of a Query or Scan. */
    private record Page(List<Map<String, AttributeValue>> items, int count, int scanned, Map<String, AttributeValue> lastKey) {
    }

    private final Map<String, Table> m_tables = new HashMap<>();

    // ---- tables ----

    @Override
    public synchronized CreateTableResult createTable(CreateTableRequest request) {
        String name = request.getTableName();
        require(name != null && name.matches("[a-zA-Z0-9_.-]{3,255}"), "Invalid table name: " + name);
        if (m_tables.containsKey(name)) {
            throw error(new ResourceInUseException("Cannot create preexisting table: " + name), "ResourceInUseException");
        }
        require(request.getAttributeDefinitions() != null, "AttributeDefinitions are required");
        require(request.getLocalSecondaryIndexes() == null || request.getLocalSecondaryIndexes().isEmpty(),
                "Local secondary indexes are not supported by the in-memory DynamoDB");
        require("PAY_PER_REQUEST".equals(request.getBillingMode()) || request.getProvisionedThroughput() != null,
                "One or more parameter values were invalid: ReadCapacityUnits and WriteCapacityUnits must both be specified when BillingMode is PROVISIONED");
        for (AttributeDefinition d : request.getAttributeDefinitions()) {
            require(d.getAttributeType() != null && Set.of("S", "N", "B").contains(d.getAttributeType()), "Invalid attribute type " + d.getAttributeType());
        }
        Table table = new Table(request.clone());
        if (request.getGlobalSecondaryIndexes() != null) {
            for (GlobalSecondaryIndex g : request.getGlobalSecondaryIndexes()) {
                require(g.getIndexName() != null && !table.indexes.containsKey(g.getIndexName()), "Invalid or duplicate index name");
                require(g.getProjection() != null && "ALL".equals(g.getProjection().getProjectionType()),
                        "Only the projection ALL is supported by the in-memory DynamoDB (index " + g.getIndexName() + ")");
                table.indexes.put(g.getIndexName(), table.index(g.getIndexName(), g.getKeySchema()));
            }
        }
        m_tables.put(name, table);
        return new CreateTableResult().withTableDescription(table.describe());
    }

    @Override
    public synchronized DescribeTableResult describeTable(DescribeTableRequest request) {
        return new DescribeTableResult().withTable(table(request.getTableName()).describe());
    }

    /** Drops every table. */
    @Override
    public synchronized void shutdown() {
        m_tables.clear();
    }

    // ---- items ----

    @Override
    public synchronized GetItemResult getItem(GetItemRequest request) {
        noExpressions(request.getProjectionExpression());
        allAttributes(null, request.getAttributesToGet());
        Table table = table(request.getTableName());
        Map<String, AttributeValue> item = table.items.get(table.keyString(request.getKey(), true));
        return new GetItemResult().withItem(item == null ? null : copy(item));
    }

    @Override
    public synchronized PutItemResult putItem(PutItemRequest request) {
        noExpressions(request.getConditionExpression());
        Table table = table(request.getTableName());
        table.validateItem(request.getItem());
        String key = table.keyString(request.getItem(), false);
        Map<String, AttributeValue> old = table.items.get(key);
        checkExpected(old, request.getExpected(), request.getConditionalOperator());
        table.items.put(key, copy(request.getItem()));
        return new PutItemResult().withAttributes(returnValues(request.getReturnValues(), old, null, "NONE", "ALL_OLD"));
    }

    @Override
    public synchronized UpdateItemResult updateItem(UpdateItemRequest request) {
        noExpressions(request.getUpdateExpression(), request.getConditionExpression());
        Table table = table(request.getTableName());
        String key = table.keyString(request.getKey(), true);
        Map<String, AttributeValue> old = table.items.get(key);
        checkExpected(old, request.getExpected(), request.getConditionalOperator());
        Map<String, AttributeValue> item = copy(old == null ? request.getKey() : old);
        if (request.getAttributeUpdates() != null) {
            request.getAttributeUpdates().forEach((name, update) -> {
                require(!table.isKey(name), "Cannot update attribute " + name + ". This attribute is part of the key");
                update(item, name, update);
            });
        }
        table.validateItem(item);
        table.items.put(key, item);
        return new UpdateItemResult().withAttributes(returnValues(request.getReturnValues(), old, item, "NONE", "ALL_OLD", "ALL_NEW"));
    }

    private static void update(Map<String, AttributeValue> item, String name, AttributeValueUpdate update) {
        String action = update.getAction() == null ? "PUT" : update.getAction();
        if ("DELETE".equals(action)) {
            require(update.getValue() == null, "DELETE with a value is not supported for attribute " + name);
            item.remove(name);
        } else {
            require("PUT".equals(action) && type(update.getValue()) != null, "Unsupported update of attribute " + name);
            item.put(name, copy(update.getValue()));
        }
    }

    @Override
    public synchronized DeleteItemResult deleteItem(DeleteItemRequest request) {
        noExpressions(request.getConditionExpression());
        Table table = table(request.getTableName());
        String key = table.keyString(request.getKey(), true);
        Map<String, AttributeValue> old = table.items.get(key);
        checkExpected(old, request.getExpected(), request.getConditionalOperator());
        table.items.remove(key);
        return new DeleteItemResult().withAttributes(returnValues(request.getReturnValues(), old, null, "NONE", "ALL_OLD"));
    }

    @Override
    public synchronized BatchWriteItemResult batchWriteItem(BatchWriteItemRequest request) {
        Map<String, List<WriteRequest>> requests = request.getRequestItems();
        require(requests != null && !requests.isEmpty(), "RequestItems must not be empty");
        require(requests.values().stream().mapToInt(List::size).sum() <= 25,
                "Too many items requested for the BatchWriteItem call");
        // Validate everything first: a batch is either rejected as a whole or applied.
        Set<String> keys = new HashSet<>();
        requests.forEach((name, writes) -> {
            Table table = table(name);
            for (WriteRequest w : writes) {
                require((w.getPutRequest() == null) != (w.getDeleteRequest() == null), "A WriteRequest needs exactly one of PutRequest and DeleteRequest");
                if (w.getPutRequest() != null) {
                    table.validateItem(w.getPutRequest().getItem());
                }
                String key = w.getPutRequest() != null ? table.keyString(w.getPutRequest().getItem(), false)
                        : table.keyString(w.getDeleteRequest().getKey(), true);
                require(keys.add(name + '\u0001' + key), "Provided list of item keys contains duplicates");
            }
        });
        requests.forEach((name, writes) -> {
            Table table = table(name);
            for (WriteRequest w : writes) {
                if (w.getPutRequest() != null) {
                    table.items.put(table.keyString(w.getPutRequest().getItem(), false), copy(w.getPutRequest().getItem()));
                } else {
                    table.items.remove(table.keyString(w.getDeleteRequest().getKey(), true));
                }
            }
        });
        return new BatchWriteItemResult().withUnprocessedItems(new HashMap<>());
    }

    // ---- reads of many items ----

    @Override
    public synchronized QueryResult query(QueryRequest request) {
        noExpressions(request.getKeyConditionExpression(), request.getFilterExpression(), request.getProjectionExpression());
        allAttributes(request.getSelect(), request.getAttributesToGet());
        Table table = table(request.getTableName());
        Index index = index(table, request.getIndexName(), request.getConsistentRead());
        Index key = index == null ? table.key : index;
        Map<String, Condition> conditions = request.getKeyConditions() == null ? Map.of() : request.getKeyConditions();
        Condition hash = conditions.get(key.hash);
        require(hash != null, "Query condition missed key schema element: " + key.hash);
        require("EQ".equals(hash.getComparisonOperator()), "Query key condition not supported");
        for (String attribute : conditions.keySet()) {
            require(attribute.equals(key.hash) || attribute.equals(key.range), "Query condition missed key schema element: " + attribute);
        }
        Condition range = key.range == null ? null : conditions.get(key.range);
        require(range == null || (range.getComparisonOperator() != null && RANGE_KEY_OPERATORS.contains(range.getComparisonOperator())), "Query key condition not supported");

        List<Map<String, AttributeValue>> rows = table.members(index).stream()
                .filter(i -> matches(i, key.hash, hash) && (range == null || matches(i, key.range, range)))
                .collect(Collectors.toList());
        boolean forward = !Boolean.FALSE.equals(request.getScanIndexForward());
        Page page = page(table, index, rows, forward, request.getExclusiveStartKey(), request.getLimit(),
                request.getQueryFilter(), request.getConditionalOperator());
        return new QueryResult().withItems(page.items).withCount(page.count).withScannedCount(page.scanned)
                .withLastEvaluatedKey(page.lastKey);
    }

    @Override
    public synchronized ScanResult scan(ScanRequest request) {
        noExpressions(request.getFilterExpression(), request.getProjectionExpression());
        require(request.getTotalSegments() == null && request.getSegment() == null,
                "Parallel scans are not supported by the in-memory DynamoDB");
        allAttributes(request.getSelect(), request.getAttributesToGet());
        Table table = table(request.getTableName());
        Index index = index(table, request.getIndexName(), request.getConsistentRead());
        Page page = page(table, index, table.members(index), true, request.getExclusiveStartKey(), request.getLimit(),
                request.getScanFilter(), request.getConditionalOperator());
        return new ScanResult().withItems(page.items).withCount(page.count).withScannedCount(page.scanned)
                .withLastEvaluatedKey(page.lastKey);
    }

    private static boolean matches(Map<String, AttributeValue> item, String attribute, Condition condition) {
        return compare(item.get(attribute), condition.getComparisonOperator(), condition.getAttributeValueList());
    }

    /**
     * Sorts rows by the key of the index (then the table key), skips up to ExclusiveStartKey, evaluates
     * at most limit rows, filters them and copies them.
     */
    private static Page page(Table table, Index index, List<Map<String, AttributeValue>> rows, boolean forward,
            Map<String, AttributeValue> startKey, Integer limit, Map<String, Condition> filter, String operator) {
        require(limit == null || limit > 0, "Limit must be greater than or equal to 1");
        List<String> order = table.order(index);
        Comparator<Map<String, AttributeValue>> comparator = (a, b) -> {
            for (String attribute : order) {
                Integer c = cmp(a.get(attribute), b.get(attribute));
                require(c != null, "The provided starting key is invalid");
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
        if (!forward) {
            comparator = comparator.reversed();
        }
        rows.sort(comparator);
        int start = 0;
        if (startKey != null) {
            while (start < rows.size() && comparator.compare(rows.get(start), startKey) <= 0) {
                start++;
            }
        }
        int end = limit == null ? rows.size() : Math.min(rows.size(), start + limit);
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (Map<String, AttributeValue> row : rows.subList(start, end)) {
            if (filter == null || filter.isEmpty() || combine(operator, filter.entrySet().stream()
                    .map(e -> matches(row, e.getKey(), e.getValue())).collect(Collectors.toList()))) {
                items.add(copy(row));
            }
        }
        Map<String, AttributeValue> lastKey = null;
        if (end < rows.size()) {
            lastKey = new LinkedHashMap<>();
            for (String attribute : order) {
                lastKey.put(attribute, copy(rows.get(end - 1).get(attribute)));
            }
        }
        return new Page(items, items.size(), end - start, lastKey);
    }

    // ---- helpers ----

    private Table table(String name) {
        Table table = name == null ? null : m_tables.get(name);
        if (table == null) {
            throw error(new ResourceNotFoundException("Cannot do operations on a non-existent table: " + name), "ResourceNotFoundException");
        }
        return table;
    }

    private static Index index(Table table, String name, Boolean consistentRead) {
        if (name == null) {
            return null;
        }
        Index index = table.indexes.get(name);
        require(index != null, "The table does not have the specified index: " + name);
        require(!Boolean.TRUE.equals(consistentRead), "Consistent reads are not supported on global secondary indexes");
        return index;
    }

    /** Every attribute is returned: Select and AttributesToGet are not supported. */
    private static void allAttributes(String select, List<String> attributesToGet) {
        require((select == null || "ALL_ATTRIBUTES".equals(select)) && attributesToGet == null,
                "Select and AttributesToGet are not supported by the in-memory DynamoDB");
    }

    private static void noExpressions(String... expressions) {
        for (String e : expressions) {
            require(e == null, "Expression parameters are not supported by the in-memory DynamoDB; use the legacy parameters");
        }
    }

    /** Evaluates legacy Expected conditions against the stored item (null when absent). */
    private static void checkExpected(Map<String, AttributeValue> item, Map<String, ExpectedAttributeValue> expected, String operator) {
        if (expected == null || expected.isEmpty()) {
            require(operator == null, "ConditionalOperator needs Expected");
            return;
        }
        List<Boolean> results = new ArrayList<>();
        expected.forEach((name, e) -> {
            AttributeValue actual = item == null ? null : item.get(name);
            if (e.getComparisonOperator() != null) {
                require(e.getValue() == null || e.getAttributeValueList() == null, "Value and AttributeValueList cannot be used together");
                List<AttributeValue> values = e.getAttributeValueList() != null ? e.getAttributeValueList()
                        : e.getValue() != null ? List.of(e.getValue()) : Collections.emptyList();
                results.add(compare(actual, e.getComparisonOperator(), values));
            } else if (Boolean.FALSE.equals(e.getExists())) {
                require(e.getValue() == null, "One or more parameter values were invalid: Value cannot be used when Exists is false");
                results.add(actual == null);
            } else {
                require(e.getValue() != null, "One or more parameter values were invalid: Value must be provided when Exists is "
                        + (e.getExists() == null ? "null" : "true") + " for Attribute: " + name);
                results.add(actual != null && eq(actual, e.getValue()));
            }
        });
        if (!combine(operator, results)) {
            throw error(new ConditionalCheckFailedException("The conditional request failed"), "ConditionalCheckFailedException");
        }
    }

    private static boolean combine(String operator, List<Boolean> results) {
        require(operator == null || operator.equals("AND") || operator.equals("OR"), "Invalid ConditionalOperator " + operator);
        return "OR".equals(operator) ? results.contains(true) : !results.contains(false);
    }

    /** The attributes ReturnValues asks for; allowed lists the values the operation accepts. */
    private static Map<String, AttributeValue> returnValues(String returnValues, Map<String, AttributeValue> old,
            Map<String, AttributeValue> updated, String... allowed) {
        String rv = returnValues == null ? "NONE" : returnValues;
        require(List.of(allowed).contains(rv), "Invalid ReturnValues " + rv);
        Map<String, AttributeValue> source = "ALL_OLD".equals(rv) ? old : "ALL_NEW".equals(rv) ? updated : null;
        return source == null ? null : copy(source);
    }
}
