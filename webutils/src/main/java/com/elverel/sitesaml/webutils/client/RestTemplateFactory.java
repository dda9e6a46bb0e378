package com.elverel.sitesaml.webutils.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * A class to build Spring REST templates with various interceptors
 */
public class RestTemplateFactory {
    private boolean m_useBuffering = false;
    /**
     * Interceptors run in the order they were added.
     */
    private List<ClientHttpRequestInterceptor> m_interceptors = new ArrayList<>();
    private ClientHttpRequestFactory m_requestFactory;
    private List<HttpMessageConverter<?>> m_messageConverters;

    /**
     * @deprecated Use {@link #withLogging(Logger, String, Supplier, Pattern...)} instead
     */
    @Deprecated
    public RestTemplateFactory withLogging(Log log, Pattern... protectedPatterns) {
        // A null header or supplier means no request id header is added.
        return withLogging(new LoggingInterceptor(log), null, null, protectedPatterns);
    }

    /**
     * @deprecated Use {@link #withLogging(Logger, String, Supplier, Pattern...)} instead
     */
    @Deprecated
    public RestTemplateFactory withLogging(Log log, String requestIdHeader, Supplier<String> requestIdSupplier, Pattern... protectedPatterns) {
        return withLogging(new LoggingInterceptor(log), requestIdHeader, requestIdSupplier, protectedPatterns);
    }

    /**
     * enable logging, and optionally the common headers and exclude attributes such as passwords or API keys from the logs
     * @param log the Logger to log against - to support logging this header, in your logback.xml file, add a
     *            common pattern to the encoder - here is an example
     *   <pre>{@code
     *                    <encoder>
     *                    <pattern>%d{HH:mm:ss.SSS} [%thread] [%X] [%-5level] %logger{36} - %msg%n</pattern>
     *                    </encoder>
     *         }</pre>
     * @param requestIdHeader the http header that carries the common id
     * @param requestIdSupplier the supplier of the id (needs to be the same for all requests processed on a single thread)
     * @param protectedPatterns any number of patterns that we should redact from the request parameters
     * @return this
     */
    public RestTemplateFactory withLogging(Logger log, String requestIdHeader, Supplier<String> requestIdSupplier, Pattern... protectedPatterns) {
        return withLogging(new LoggingInterceptor(log), requestIdHeader, requestIdSupplier, protectedPatterns);
    }

    private RestTemplateFactory withLogging(LoggingInterceptor interceptor, String requestIdHeader, Supplier<String> requestIdSupplier, Pattern... protectedPatterns) {
        // With no patterns, nothing is redacted.
        interceptor.setProtectedPatterns(Arrays.asList(protectedPatterns));
        interceptor.setRequestIdHeader(requestIdHeader);
        interceptor.setRequestIdSupplier(requestIdSupplier);
        this.m_interceptors.add(interceptor);
        // Required because LoggingInterceptor reads the response body. Without buffering, the
        // caller would receive an already-consumed stream.
        this.m_useBuffering = true;
        return this;
    }

    /**
     * Build the REST template with a custom request factory
     * 
     * @param requestFactory The custom request factory
     * @return The template factory
     */
    public RestTemplateFactory withRequestFactory(ClientHttpRequestFactory requestFactory) {
        m_requestFactory = requestFactory;
        return this;
    }

    /**
     * Adds custom message converters
     * 
     * @param messageConverters Custom message converters
     * @return The template factory
     */
    public RestTemplateFactory withConverters(List<HttpMessageConverter<?>> messageConverters) {
        // Null keeps RestTemplate's default converters.
        m_messageConverters = messageConverters;
        return this;
    }

    /**
     * @return the rest template with all the interceptors built in
     */
    public RestTemplate build() {
        RestTemplate template;
        if (m_messageConverters == null) {
            template = new RestTemplate();
        } else {
            template = new RestTemplate(m_messageConverters);
        }
        
        ClientHttpRequestFactory requestFactory = m_requestFactory;
        if (requestFactory == null) {
            requestFactory = new SimpleClientHttpRequestFactory();
        }
        if (m_useBuffering) {
            // Applied after choosing the base factory, so a custom factory is buffered too
            // whenever logging is enabled.
            requestFactory = new BufferingClientHttpRequestFactory(requestFactory);
        }
        
        template.setRequestFactory(requestFactory);
        template.setInterceptors(this.m_interceptors);
        return template;
    }
}
