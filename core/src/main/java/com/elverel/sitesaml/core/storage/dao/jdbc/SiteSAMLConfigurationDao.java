/*
 * Persists one SAML configuration per site in the site_saml_configurations table, keyed by
 * site_luid. On write, the certificate and private key become PEM text, the IdP entity descriptor
 * becomes XML through the shared EntityDescriptorMarshaller, and the attribute mapping and
 * validation result become JSON; mapRow reverses each conversion on read. The class is its own
 * RowMapper, so every query passes this to turn rows back into SiteSAMLConfiguration objects.
 * createOrUpdate tries an insert first and falls back to an update of the same row when the key
 * already exists.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.core.util.JSONUtils;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class SiteSAMLConfigurationDao extends AbstractDao<SiteSAMLConfiguration>
      implements ISiteSAMLConfigurationDao, RowMapper<SiteSAMLConfiguration>
{
   private final JdbcTemplate m_jdbcTemplate;
   /**
    * Used by both createOrUpdate and mapRow, so descriptor XML is written and read by the same
    * converter.
    */
   private final EntityDescriptorMarshaller m_marshaller;

   private static final Logger log = LoggerFactory.getLogger(SiteSAMLConfigurationDao.class);

   public SiteSAMLConfigurationDao(JdbcTemplate jdbcTemplate, EntityDescriptorMarshaller marshaller)
   {
      m_jdbcTemplate = jdbcTemplate;
      m_marshaller = marshaller;
   }

   @Override
   @Timed
   public SiteSAMLConfiguration getById(UUID siteId)
   {
      // Delegates to the inherited getSingleObject with this as the row mapper; what happens when
      // no row or several rows match is decided by that helper.
      return getSingleObject("SELECT * FROM site_saml_configurations WHERE site_luid = ?", this, siteId);   
   }

   @Override
   @Timed
   public List<SiteSAMLConfiguration> getByIds(Collection<UUID> ids)
   {
      // Returning early keeps an IN clause from being built out of zero ids; for example,
      // getByIds(emptySet) gives an empty list without touching the database.
      if (ids.isEmpty())
      {
         return Collections.emptyList();
      }

      // The ids are written into the SQL text by AbstractDao.getInClause rather than bound as
      // parameters, so the query string changes with the number of ids.
      String queryString = "SELECT * FROM site_saml_configurations WHERE site_luid IN " + AbstractDao.getInClause(ids);

   return m_jdbcTemplate.query(queryString, this);
   }

   @Override
   @Timed
   public void createOrUpdate(SiteSAMLConfiguration configuration)
   {
      // One argument array serves both the INSERT and the UPDATE, so a new column must be added at
      // the same position here and in both statements. getGeneration never returns null, so name()
      // stores GEN_0 for a configuration built without a generation. The embedded authentication
      // type is stored as its enum name, or as null.
      Object[] args = new Object[] {
            CryptoUtils.toPem(configuration.getLocalSPCertificate()),
            CryptoUtils.toPem(configuration.getLocalSPPrivateKey()),
            m_marshaller.toXml(configuration.getRemoteIdPEntityDescriptor()),
            JSONUtils.serialize(configuration.getAttributeMapping().asMap()),
            configuration.isEnabled(),
            JSONUtils.serialize(configuration.getEntityDescriptorValidationResult()),
            configuration.getAuthenticationDomainId(),
            configuration.getAuthenticationTypeForEmbedded() == null ? null : configuration.getAuthenticationTypeForEmbedded().toString(),
            configuration.isAllowEmbeddedAuthentication(),
            configuration.getGeneration().name(),
            configuration.getId()};

      try
      {
         // The insert is tried first; a DuplicateKeyException, raised when the insert hits an
         // existing key, switches to the update below.
         m_jdbcTemplate.update("INSERT INTO site_saml_configurations ("
                 + "sp_certificate, "
                 + "sp_private_key, "
                 + "idp_entity_descriptor, "
                 + "attribute_mapping, "
                 + "is_enabled, "
                 + "entity_descriptor_validation_result, "
                 + "authentication_domain_id, "
                 + "authentication_type_for_embedded, "
                 + "allow_embedded_authentication, "
                 + "generation, "
                 + "site_luid"
                 + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
               args);
      }
      catch (DuplicateKeyException e)
      {
         // The final argument, configuration.getId(), binds to the WHERE site_luid = ? placeholder.
         m_jdbcTemplate.update("UPDATE site_saml_configurations SET "
                 + "sp_certificate = ?, "
                 + "sp_private_key = ?, "
                 + "idp_entity_descriptor = ?, "
                 + "attribute_mapping = ?, "
                 + "is_enabled = ?, "
                 + "entity_descriptor_validation_result=?, "
                 + "authentication_domain_id = ?, "
                 + "authentication_type_for_embedded = ?, "
                 + "allow_embedded_authentication = ?, "
                 + "generation = ? WHERE "
                 + "site_luid = ?",
         args);
      }
   }

   @Override
   @Timed
   public void delete(UUID id)
   {
      // Deleting an id that has no row is not reported, because the update count is ignored.
      m_jdbcTemplate.update("DELETE FROM site_saml_configurations WHERE site_luid = ?", id);
   }

   @Override
   @Timed
   public List<SiteSAMLConfiguration> getAll()
   {
      return m_jdbcTemplate.query("SELECT * FROM site_saml_configurations", this);
   }

   @Override
   protected JdbcTemplate getJdbcTemplate()
   {
      // Hands the template to AbstractDao so inherited helpers such as getSingleObject query
      // through the same JdbcTemplate.
      return m_jdbcTemplate;
   }

   @Override
   public SiteSAMLConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException
   {
      // Columns are read by name, so mapping does not depend on the column order that SELECT *
      // returns.
      String siteId = rs.getString("site_luid");

      String spCertificateString = rs.getString("sp_certificate");
      String spPrivateKeyString = rs.getString("sp_private_key");

      // Both PEM strings are parsed back; the key text is read as a key pair and only its private
      // half is kept.
      X509Certificate spCertificate = CryptoUtils.readCertificateFromPem(spCertificateString);
      PrivateKey spPrivateKey = CryptoUtils.readKeyPairFromPem(spPrivateKeyString).getPrivate();

      // A null descriptor column gives a null descriptor, because fromXml returns null for null
      // input.
      EntityDescriptor idpEntityDescriptor = m_marshaller.fromXml(rs.getString("idp_entity_descriptor"));

      Map<String, String> attributeMapping = JSONUtils.parseAsStringMap(rs.getString("attribute_mapping"));

      // An unreadable validation result is logged and treated as missing.
      EntityDescriptorValidationResult validationResult;
      try
      {
         validationResult = JSONUtils.parseStringAsType(rs.getString("entity_descriptor_validation_result"), EntityDescriptorValidationResult.class);
      }
      catch (Exception e)
      {
         log.info("Exception reading validation result from database: " + e.getMessage());
         validationResult = null;
      }

      String authenticationDomainId = rs.getString("authentication_domain_id");
      String authenticationTypeForEmbedded = rs.getString("authentication_type_for_embedded");
      boolean allowEmbeddedAuthentication = rs.getBoolean("allow_embedded_authentication");
      // A null generation column maps to GEN_0, the same default that getGeneration applies. Any
      // other value must match an enum name exactly, or valueOf throws IllegalArgumentException.
      String generation = rs.getString("generation");

      // Stored enum names are turned back into enums here; a null authentication type stays null.
      return new SiteSAMLConfiguration(UUID.fromString(siteId),
                                       idpEntityDescriptor,
                                       SiteAttributeMapping.fromMap(attributeMapping),
                                       spCertificate,
                                       spPrivateKey,
                                       rs.getBoolean("is_enabled"),
                                       validationResult,
                                       authenticationDomainId,
                                       authenticationTypeForEmbedded == null ? null : UserConfiguration.AuthenticationType.valueOf(authenticationTypeForEmbedded),
                                       allowEmbeddedAuthentication,
                                       generation == null ? PredefinedSAMLSupportGeneration.GEN_0 : PredefinedSAMLSupportGeneration.valueOf(generation));
   }
}
