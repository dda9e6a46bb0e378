/*
 * Starts the service as a Spring Boot application. It scans this package and the site
 * configuration controller's package for components and imports the EasySSL bean sets. Data source
 * and Flyway auto-configuration are excluded, so no database or migrations are set up
 * automatically. Configuration properties and scheduled tasks are enabled.
 */
package com.elverel.sitesaml.webapp;

import com.github.dtreskunov.easyssl.EasySslBeans;
import com.github.dtreskunov.easyssl.ext.EnvProtocolBeans;
import com.github.dtreskunov.easyssl.ext.RefProtocolBeans;
import com.elverel.sitesaml.webservice.controller.SiteConfigurationController;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@ComponentScan(basePackageClasses = { Main.class, SiteConfigurationController.class })
@Import({ EasySslBeans.class, EnvProtocolBeans.class, RefProtocolBeans.class })
@EnableAutoConfiguration(exclude = { DataSourceAutoConfiguration.class, FlywayAutoConfiguration.class })
@EnableConfigurationProperties
@EnableScheduling
public class Main {
  private static final Logger log = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    // A sole 'stop' argument initiates an exit
    if (Arrays.equals(args, new String[] { "stop" })) {
      log.info("Stopping...");
      System.exit(0);
    } else {
      log.info("Starting...");
      SpringApplication.run(Main.class, args);
    }
  }
}
