/*
 * Exposes stored SAML entity descriptors as XML on a single path. POST parses an XML body and
 * creates or updates the stored descriptor, GET returns every stored descriptor marshalled back to
 * XML, and DELETE removes one by entity id. The injected marshaller handles parsing and
 * serialising, and the descriptor DAO handles storage. The Location of a created descriptor is
 * built from the configured external URL.
 */
package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for accessing IdP metadata
 */
@RestController
public class EntityDescriptorController
{
    /**
     * Creates or updates the entity descriptor in storage.
     *
     * @param entityDescriptorString the entity descriptor as xml string
     */
    @RequestMapping(value = "/private/api/entityDescriptor", method = RequestMethod.POST)
    public ResponseEntity<?> createOrUpdate(@RequestBody String entityDescriptorString)
            throws Exception
    {
        // It is declared outside the try so the parsed value is still usable once parsing has
        // succeeded.
        EntityDescriptor entityDescriptor;
        try
        {
            entityDescriptor = m_entityDescriptorMarshaller.fromXml(entityDescriptorString);
        }
        catch (Exception e)
        {
            // Any parse failure answers 400 with the exception as the body, and storage is not
            // touched.
            return ResponseEntity.badRequest().body(e);
        }

        // The entity id comes from the parsed XML itself, not from a request parameter. The DAO
        // therefore keys the create-or-update on whatever id the document declares.
        String entityId = entityDescriptor.getEntityID();
        IdentifiableEntityDescriptor identifiableDescriptor =
                new IdentifiableEntityDescriptor(entityDescriptor);

        // Exceptions from storage are not caught here and propagate through the declared `throws
        // Exception`.
        m_entityDescriptorStorage.createOrUpdate(identifiableDescriptor);

        // The Location points back at the same path, with the entity id as the `entityId` query
        // parameter. URIBuilder query-encodes the value.
        URI location =
                new URIBuilder(m_config.getExternalUrl() + "/private/api/entityDescriptor")
                        .addParameter(ENTITY_ID, entityId)
                        .build();

        // Answers 201 Created with the Location header and an empty body.
        return ResponseEntity.created(location).build();
    }

    /**
     * @return a list of all entity descriptors in storage
     */
    @RequestMapping(value = "/private/api/entityDescriptor", method = RequestMethod.GET)
    public List<String> getAll()
    {
        // Each descriptor is serialised on its own, in the order the DAO returns them. Empty
        // storage yields an empty list.
        return m_entityDescriptorStorage.getAll().stream()
                .map(x -> m_entityDescriptorMarshaller.toXml(x.getEntityDescriptor()))
                .collect(Collectors.toList());
    }

    /**
     * Deletes the entity descriptor with the entity id.
     *
     * @param entityId entity id
     */
    @RequestMapping(value = "/private/api/entityDescriptor", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@RequestParam(ENTITY_ID) String entityId)
    {
        // Answers 204 once the DAO call returns. An exception from the DAO propagates instead of
        // producing 204.
        m_entityDescriptorStorage.delete(entityId);
    }

    /**
     * This is the single query-parameter name shared by the Location built on create and the
     * parameter read on delete.
     */
    private static final String ENTITY_ID = "entityId";

    @Autowired
    private IEntityDescriptorDao m_entityDescriptorStorage;

    @Autowired
    private EntityDescriptorMarshaller m_entityDescriptorMarshaller;

    @Autowired
    private SiteSAMLConfig m_config;
}
