/*
 * Wraps each outgoing RestTemplate call: it may stamp a request id header, runs the request, then
 * writes one comma-separated log line of method, redacted URI, request body, elapsed time, status
 * code, response body, exception message and request id. The level is ERROR for an I/O failure or
 * a 4xx/5xx status, DEBUG when the log has debug or trace enabled, and INFO otherwise; bodies are
 * read and logged only at ERROR and DEBUG. Reading the response body consumes its stream, which is
 * why RestTemplateFactory wraps its request factory in a buffering one whenever it adds this
 * interceptor.
 */
package com.elverel.sitesaml.webutils.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMessage;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;

/**
 * Logs outgoing requests and their responses.
 *
 * This interceptor helps with redacting specific url parameter values from getting logged
 */
public class LoggingInterceptor implements ClientHttpRequestInterceptor {

    protected enum LogLevel {
        DEBUG, INFO, ERROR
    }

    private final Log m_log;
    private final Set<Pattern> m_protectedPatterns = new HashSet<>();
    private String m_requestIdHeader;
    private Supplier<String> m_requestIdSupplier;

    public LoggingInterceptor(Logger log) {
        // Looks up a commons-logging log under the SLF4J logger's name, so all output goes through
        // commons-logging.
        m_log = LogFactory.getLog(log.getName());
    }

    /**
     * @deprecated Use {@link #LoggingInterceptor(Logger)} instead
     */
    @Deprecated
    public LoggingInterceptor(Log log) {
        m_log = log;
    }

    /**
     * sets the protected patterns
     * @param patterns
     */
    public synchronized void setProtectedPatterns(Collection<Pattern> patterns) {
        m_protectedPatterns.clear();
        // Replaces the existing patterns rather than adding to them; a null collection throws
        // after the clear has run, leaving no patterns.
        m_protectedPatterns.addAll(patterns);
    }

    /**
     * sets the request id header (for the purpose of passing tracing information across system boundaries)
     * @param requestIdHeader
     */
    public synchronized void setRequestIdHeader(final String requestIdHeader) {
        m_requestIdHeader = requestIdHeader;
    }

    /**
     * sets a supplier for the tracing header
     * @param requestIdSupplier
     */
    public synchronized void setRequestIdSupplier(final Supplier<String> requestIdSupplier) {
        m_requestIdSupplier = requestIdSupplier;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // record the start time to compute the elapsed time
        long startTimeMillis = System.currentTimeMillis();

        // if we have a request header and common supplier, add it to the outgoing request
        if (m_requestIdHeader != null && m_requestIdSupplier != null) {
            // The header is added only when both the name and the supplier are set; the supplier
            // is called once per request, and any existing value for the header is kept alongside
            // the new one.
            request.getHeaders().add(m_requestIdHeader, m_requestIdSupplier.get());
        }

        // then execute the request, and log the response
        ClientHttpResponse response = null;
        try {
            response = execution.execute(request, body);
            logResponse(request, body, startTimeMillis, response, null);
            return response;
        } catch (IOException executionException) {
            logResponse(request, body, startTimeMillis, response, executionException);
            throw executionException;
        }
    }

    private LogLevel getLogLevel(ClientHttpResponse response, IOException e) throws IOException {
        // The exception is checked first because the response may be null when one occurred; a 404
        // or a 500 is logged at ERROR even when debug logging is off.
        if (e != null) {
            return LogLevel.ERROR;
        }

        if (response.getStatusCode().is4xxClientError() || response.getStatusCode().is5xxServerError()) {
            return LogLevel.ERROR;
        }
        if (m_log.isTraceEnabled() || m_log.isDebugEnabled()) {
            return LogLevel.DEBUG;
        }
        return LogLevel.INFO;
    }

    private void logResponse(HttpRequest request, byte[] body, long startTimeMillis, ClientHttpResponse response, IOException e) throws IOException {
        LogLevel logLevel = getLogLevel(response, e);
        String message = getMessage(request, body, startTimeMillis, response, e, logLevel);

        switch (logLevel) {
        case DEBUG:
            m_log.debug(message, e);
            break;
        case INFO:
            m_log.info(message, e);
            break;
        case ERROR:
            m_log.error(message, e);
            break;
        default:
            break;
        }
    }

    private String redact(String message) {
        for (Pattern pattern : m_protectedPatterns) {
            // Every match becomes <protected>. The set's iteration order isn't fixed, so
            // overlapping patterns may redact differently from one run to another.
            message = pattern.matcher(message).replaceAll("<protected>");
        }
        return message;
    }

    private String getMessage(HttpRequest request, byte[] body, long startTimeMillis, ClientHttpResponse response, IOException e, LogLevel logLevel) throws IOException {
        String method = request.getMethod().name();
        String uri = redact(request.getURI().toString());
        String requestBody = "<omitted>";
        // The elapsed time is taken before the bodies are read, so time spent reading the response
        // body is not counted.
        String elapsedTime = Long.toString(System.currentTimeMillis() - startTimeMillis) + "ms";
        String responseCode = response == null ? "" : Integer.toString(response.getStatusCode().value());
        String responseBody = "<omitted>";
        String exceptionMessage = e == null ? "" : e.getMessage();
        // If a header name is set but the header was never sent, getFirst returns null and the
        // line ends in the text null.
        String requestId = m_requestIdHeader == null ? "" : request.getHeaders().getFirst(m_requestIdHeader);

        if (logLevel == LogLevel.ERROR || logLevel == LogLevel.DEBUG) {
            requestBody = redact(new String(body, getCharset(request)));
            responseBody = redact(new String(getResponseBody(response), getCharset(response)));
        }

        // Example at INFO: a POST that returned 201 in 35 ms with request id abc logs
        // POST,<uri>,<omitted>,35ms,201,<omitted>,,abc.
        return method + ',' + uri + ',' + requestBody + ',' + elapsedTime + ',' + responseCode + ',' + responseBody + ',' + exceptionMessage + ',' + requestId;
    }

    /**
     * Yields an empty array when there is no response, no body stream or the read fails, so an
     * unreadable body does not abort the logging.
     */
    private byte[] getResponseBody(ClientHttpResponse response) {
        if (response == null) {
            return new byte[0];
        }
        try {
            InputStream responseBody = response.getBody();
            if (responseBody != null) {
                return FileCopyUtils.copyToByteArray(responseBody);
            }
        } catch (IOException e) {
        }
        return new byte[0];
    }

    private Charset getCharset(HttpMessage message) {
        // Falls back to the platform default charset when there is no message, no Content-Type
        // header, or no charset parameter.
        if (message == null) {
            return Charset.defaultCharset();
        }
        HttpHeaders headers = message.getHeaders();
        MediaType contentType = headers.getContentType();
        if (contentType == null) {
            return Charset.defaultCharset();
        }
        Charset charset = contentType.getCharset();
        if (charset == null) {
            return Charset.defaultCharset();
        }
        return charset;
    }


}
