/*
 * Spring configuration that wires the local IdP single sign-on service. Its SAML pairing mapper is
 * a SiteSAMLMetadataManager built from the entity descriptor DAO, the marshaller and the config.
 * The bean name "contextProviderForLocalIdP" ties the two bean methods together through the
 * qualifier on the service's parameter.
 */
package com.elverel.sitesaml.webapp.spring;

import com.vallalor.opensaml.LocalSingleSignOnService;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.impl.LocalSingleSignOnServiceImpl;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLMetadataManager;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class SiteSAMLLocalIdPContext {

  @Bean
  public LocalSingleSignOnService localSingleSignOnService(
      SiteSAMLConfig config,
      MessageLogger messageLogger,
      @Qualifier("contextProviderForLocalIdP") SAMLPairingMapper pairingMapper,
      ParserAndUnmarshaller parserAndUnmarshaller,
      MessageSender messageSender,
      UserSessionMapper userSessionMapper
  ) {
    LocalSingleSignOnServiceImpl localSSO = new LocalSingleSignOnServiceImpl(
        messageLogger,
        parserAndUnmarshaller,
        messageSender,
        pairingMapper,
        userSessionMapper
    );
    // The allowed clock skew for responses comes from the configured number of seconds.
    localSSO.setMaxClockSkew(Duration.ofSeconds(config.getResponseSkewSeconds()));
    return localSSO;
  }

  /**
   * DependsOn makes Spring create the openSAMLBootstrap bean before this one, so the metadata
   * manager is built only after that bean exists.
   */
  @Bean(name = "contextProviderForLocalIdP")
  @DependsOn("openSAMLBootstrap")
  public SAMLPairingMapper contextProviderForLocalIdP(
      IEntityDescriptorDao entityDao,
      EntityDescriptorMarshaller marshaller,
      SiteSAMLConfig config
  ) {
    return new SiteSAMLMetadataManager(entityDao, marshaller, config);
  }

}
