/*
 * Stores each entity descriptor as an XML string in one DynamoDB row keyed by its id; the
 * marshaller turns descriptors into XML on write and back on read. Single reads load by id plus
 * the entity-descriptor hint as the sort key, and getByIds runs one such load per distinct id.
 * Writes and deletes build a row from the id alone, so create and update are the same save.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@link DynamoDBMapper}-based DAO for {@link IdentifiableEntityDescriptor}
 *
 */
public class DynamoDBEntityDescriptorDao
        extends AbstractDynamoDBDao<IdentifiableEntityDescriptor, DdbEntityDescriptorRow>
        implements IEntityDescriptorDao {

    private final EntityDescriptorMarshaller m_marshaller;

    /**
     * Standard constructor.
     * 
     * @param dynamoDBMapper The {@link DynamoDBMapper} to use in internal
     * operations
     * @param marshaller the marshaller to use for {@code EntityDescriptor}
     * instances
     */
    public DynamoDBEntityDescriptorDao(
            DynamoDBMapper dynamoDBMapper,
            EntityDescriptorMarshaller marshaller) {
        super(dynamoDBMapper);
        m_marshaller = marshaller;
    }
    
    @Override
    public void createOrUpdate(IdentifiableEntityDescriptor object) {
        // The same save creates a new row or replaces the stored XML of an existing one.
        DdbEntityDescriptorRow row = new DdbEntityDescriptorRow()
                .withPartitionKey(object.getId());
        row.setIdpEntityDescriptor(m_marshaller.toXml(object.getEntityDescriptor()));

        m_dynamoDBMapper.save(row);
    }

    @Override
    public void delete(String id) {
        m_dynamoDBMapper.delete(new DdbEntityDescriptorRow()
                .withPartitionKey(id));
    }

    @Override
    public List<IdentifiableEntityDescriptor> getAll() {
        return getAll(DdbEntityDescriptorRow.class, DdbEntityDescriptorRow::new);
    }

    @Override
    public IdentifiableEntityDescriptor getById(String id) {
        // The sort key is fixed to the entity-descriptor hint; a missing row loads as null and
        // becomes a null result.
        return getEntity(m_dynamoDBMapper.load(DdbEntityDescriptorRow.class, id,
                InfoHint.ENTITY_DESCRIPTOR_INFO.toString()));
    }

    @Override
    public List<IdentifiableEntityDescriptor> getByIds(Collection<String> ids) {
        // Duplicate ids are loaded once, ids with no row are dropped, and the rest keep their
        // first-seen order; each id costs a separate read.
        return ids.stream()
                .distinct()
                .map(this::getById)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Convert {@link DdbEntityDescriptorRow} to {@link IdentifiableEntityDescriptor}.
     */
    @Override
    protected IdentifiableEntityDescriptor getEntity(DdbEntityDescriptorRow row) {
        // A missing row maps to null, not to an exception.
        if (null == row)
            return null;

        return getIdentifiableEntityDescriptor(row.getIdpEntityDescriptor());
    }

    private IdentifiableEntityDescriptor getIdentifiableEntityDescriptor(String idpEntityDescriptor) {
        // A row without stored XML also maps to null instead of being passed to the marshaller.
        if (null == idpEntityDescriptor)
            return null;

        return new IdentifiableEntityDescriptor(m_marshaller.fromXml(idpEntityDescriptor));
    }

}
