/*
 * Stores SAML entity descriptors as marshalled XML text in one table keyed by id, and rebuilds
 * them through the same marshaller when read. Writes try an INSERT and fall back to an UPDATE of
 * the XML when the key already exists. All reads map rows through one shared RowMapper built in
 * the constructor.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JDBCEntityDescriptorDao implements IEntityDescriptorDao {
    private static final String TABLE_NAME = "entity_descriptors";
    private final JdbcTemplate m_jdbcTemplate;
    private final EntityDescriptorMarshaller m_marshaller;
    private final RowMapper<IdentifiableEntityDescriptor> m_rowMapper;

    public JDBCEntityDescriptorDao(final JdbcTemplate jdbcTemplate, final EntityDescriptorMarshaller marshaller) {
        m_jdbcTemplate = jdbcTemplate;
        m_marshaller = marshaller;
        // Only the entity_descriptor column is read here. The id column is never passed to the new
        // object.
        m_rowMapper = (resultSet, rowNum) ->
            new IdentifiableEntityDescriptor(m_marshaller.fromXml(resultSet.getString("entity_descriptor")));
    }

    @Override
    public void createOrUpdate(final IdentifiableEntityDescriptor entityDescriptor) {
        try {
            // A DuplicateKeyException from an existing id switches to the UPDATE below. That
            // UPDATE marshals the descriptor again and binds the XML before the id to match its
            // placeholders.
            m_jdbcTemplate.update("INSERT INTO " + TABLE_NAME + " (id, entity_descriptor) VALUES (?, ?)", entityDescriptor.getId(), m_marshaller.toXml(entityDescriptor.getEntityDescriptor()));
        } catch (DuplicateKeyException e) {
            m_jdbcTemplate.update("UPDATE " + TABLE_NAME + " SET entity_descriptor = ? WHERE id = ?",
                m_marshaller.toXml(entityDescriptor.getEntityDescriptor()),
                entityDescriptor.getId());
        }
    }

    @Override
    public void delete(final String id) {
        m_jdbcTemplate.update("DELETE FROM " + TABLE_NAME + " WHERE id = ?", id);
    }

    @Override
    public List<IdentifiableEntityDescriptor> getByIds(final Collection<String> ids) {
        // Issues one query per id, in input order, so the result has the same size and order as
        // the input. A missing id gives a null entry.
        return ids.stream().map(this::getById).collect(Collectors.toList());
    }

    @Override
    public List<IdentifiableEntityDescriptor> getAll() {
        // The mapper ignores every column except the XML, so each row becomes a descriptor
        // whatever the other columns hold.
        return m_jdbcTemplate.query("SELECT * FROM " + TABLE_NAME, m_rowMapper);
    }

    /**
     * Unlike getSingleObject, several matching rows do not throw here, because findFirst keeps the
     * first row.
     */
    @Override
    public IdentifiableEntityDescriptor getById(final String id) {
        // Returns null when no row matches, as getSingleObject does in the other DAOs.
        return m_jdbcTemplate.query("SELECT * FROM " + TABLE_NAME + " WHERE id = ?", m_rowMapper, id).stream().findFirst().orElse(null);
    }
}
