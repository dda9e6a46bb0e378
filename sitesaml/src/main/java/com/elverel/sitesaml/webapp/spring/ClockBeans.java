/*
 * Supplies the system clock in UTC as a Clock bean, which ApplicationContext hands to SAMLUtils.
 */
package com.elverel.sitesaml.webapp.spring;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClockBeans {
  @Bean
  public Clock clock() {
    return Clock.systemUTC();
  }
}
