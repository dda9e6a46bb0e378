/*
 * Stand-in for the EasySSL library's RefProtocolBeans (not served by any registry here). The program only
 * imports it; it defines nothing. TLS and client certificates come from Spring Boot's server.ssl.* settings.
 */
package com.github.dtreskunov.easyssl.ext;

import org.springframework.context.annotation.Configuration;

@Configuration
public class RefProtocolBeans {
}
