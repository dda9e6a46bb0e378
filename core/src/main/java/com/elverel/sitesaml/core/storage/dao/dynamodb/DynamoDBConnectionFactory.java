/*
 * Builds the DynamoDB pieces from configured settings, in the order the methods are meant to be
 * called: createAmazonDynamoDB picks an embedded local instance when the region is "embedded" or
 * "embedded:<path>", and otherwise a remote client. createDynamoDBMapper wraps that client in a
 * mapper that sends every entity to the one configured table with the chosen read consistency.
 * initializeTable then takes the client and that mapper, creates the table from an annotated
 * entity class if it is absent, and blocks until it is active.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.local.embedded.DynamoDBEmbedded;
import com.amazonaws.services.dynamodbv2.local.shared.access.AmazonDynamoDBLocal;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience factory for creation of DynamoDB components.
 */
public class DynamoDBConnectionFactory {

    /**
     * Must match the whole region string; group 2 is the file path after "embedded:" and is null
     * for plain "embedded".
     */
    private static final Pattern EMBEDDED_PATTERN = Pattern.compile("embedded(:(.+))?");

    private final Logger m_log = LoggerFactory.getLogger(getClass());

    @Getter
    @Setter
    private String serviceEndpoint;

    @Getter
    @Setter
    @NotNull
    private String region;

    /**
     * Three to 255 letters, digits, underscores, dots or hyphens, the characters and lengths
     * DynamoDB allows in table names.
     */
    @Getter
    @Setter
    @NotNull
    @javax.validation.constraints.Pattern(regexp = "[a-zA-Z0-9_.-]{3,255}")
    private String tableName;

    /**
     * Eventual by default; set to consistent to make mapper reads see the latest write.
     */
    @Getter
    @Setter
    private DynamoDBMapperConfig.ConsistentReads consistentReads = DynamoDBMapperConfig.ConsistentReads.EVENTUAL;

    public AmazonDynamoDB createAmazonDynamoDB() {
        // The region must be set, since a null region makes the matcher throw.
        Matcher embeddedMatcher = EMBEDDED_PATTERN.matcher(getRegion());

        if (embeddedMatcher.matches()) {
            // Example: "embedded:/data/ddb" yields the file /data/ddb; "embedded" yields an empty
            // Optional and a temporary store.
            Optional<File> file = Optional.ofNullable(embeddedMatcher.group(2)).map(File::new);

            try {
                AmazonDynamoDBLocal dynamoDBLocal;
                if (file.isPresent()) {
                    m_log.info("Creating an embedded DynamoDB instance backed by file {}", file.get());
                    dynamoDBLocal = DynamoDBEmbedded.create(file.get());
                } else {
                    m_log.info("Creating an embedded DynamoDB instance backed by a temporary file");
                    dynamoDBLocal = DynamoDBEmbedded.create();
                }

                return dynamoDBLocal.amazonDynamoDB();
            } catch (NullPointerException e) {
                throw new RuntimeException("Got a NullPointerException when creating an embedded DynamoDB instance; ensure " +
                        "that the java.library.path system property points at the directory containing sqlite native libs",
                        e);
            }
        } else {
            AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
            // Without an endpoint the region alone chooses the service address; with one, the
            // region is used only as the signing region.
            if (getServiceEndpoint() == null) {
                builder = builder.withRegion(getRegion());
            } else {
                builder = builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        getServiceEndpoint(),
                        getRegion()));
            }

            // The default chain looks in environment variables, system properties, profile files
            // and instance credentials, in that order.
            AWSCredentialsProvider credentials = new DefaultAWSCredentialsProviderChain();

            return builder.withCredentials(credentials).build();
        }
    }

    public DynamoDBMapper createDynamoDBMapper(AmazonDynamoDB amazonDynamoDB) {

        // The replacement overrides the table name of every entity class, so placeholder names
        // never reach DynamoDB and all entities handled by this mapper share the configured table.
        return new DynamoDBMapper(amazonDynamoDB,
                DynamoDBMapperConfig.builder()
                        .withTableNameOverride(DynamoDBMapperConfig.TableNameOverride.withTableNameReplacement(getTableName()))
                        .withConsistentReads(getConsistentReads())
                        .build());
    }

    public void initializeTable(AmazonDynamoDB amazonDynamoDB, DynamoDBMapper dynamoDBMapper,
            Class<?> entityClazz) {
        // Takes the key schema and global secondary indexes from the entity's annotations.
        CreateTableRequest createTableRequest = dynamoDBMapper.generateCreateTableRequest(entityClazz);

        // Use pay per request
        createTableRequest.setBillingMode("PAY_PER_REQUEST");

        // Make sure GSIs are projecting ALL attributes
        for (GlobalSecondaryIndex gsi : createTableRequest.getGlobalSecondaryIndexes()) {
            // With all attributes projected, an index query returns full rows without a second
            // read from the base table.
            gsi.setProjection(new Projection().withProjectionType(ProjectionType.ALL));
        }

        m_log.info("createTableIfNotExists: {}", createTableRequest);
        // Does nothing if the table already exists, so an existing table keeps its billing mode
        // and projections.
        TableUtils.createTableIfNotExists(amazonDynamoDB, createTableRequest);
        try {
            // The wait can fail with a checked exception, so any failure is rethrown unchecked
            // with the table name.
            TableUtils.waitUntilActive(amazonDynamoDB, createTableRequest.getTableName());
        } catch (Exception e) {
            throw new RuntimeException("Table " + createTableRequest.getTableName()
                    + " is not created.", e);
        }
        return;
    }

}
