/*
 * Sends each Jetty access-log line to SLF4J at info level through a small writer adapter. Before
 * each line is formatted, the logging thread's MDC is cleared and refilled from a replaceable
 * extractor that maps the request to key-value pairs. This lets the logging pattern show
 * per-request values. Requests logged before an extractor is set only get the default, empty one.
 */
package com.elverel.sitesaml.webapp;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.Assert;

public class JettyAccessLogger extends CustomRequestLog {

  private static final Logger LOG = LoggerFactory.getLogger(JettyAccessLogger.class);

  private static class WriterImpl implements RequestLog.Writer {

    private final Logger m_log;

    public WriterImpl(Logger log) {
      Assert.notNull(log, "log may not be null");
      this.m_log = log;
    }

    @Override
    public void write(String requestEntry) throws IOException {
      m_log.info(requestEntry);
    }

  }

  /**
   * The default extractor adds nothing, so the MDC is only cleared.
   */
  private Function<HttpServletRequest, Map<String, String>> m_extractRequestMetadata = (req) -> {
    return Collections.emptyMap();
  };

  public JettyAccessLogger(String formatString) {
    super(new WriterImpl(LOG), formatString);
  }

  public void setExtractRequestMetadata(Function<HttpServletRequest, Map<String, String>> extractRequestMetadata) {
    Assert.notNull(extractRequestMetadata, "extractRequestMetadata may not be null");
    this.m_extractRequestMetadata = extractRequestMetadata;
  }

  @Override
  public void log(Request request, Response response) {
    // Clearing first keeps entries from earlier work on this thread out of this line, but it also
    // removes every other MDC key.
    MDC.clear();
    Map<String, String> requestMetadata = m_extractRequestMetadata.apply(request);
    for (java.util.Map.Entry<String, String> entry : requestMetadata.entrySet()) {
      MDC.put(entry.getKey(), entry.getValue());
    }
    super.log(request, response);
  }


}
