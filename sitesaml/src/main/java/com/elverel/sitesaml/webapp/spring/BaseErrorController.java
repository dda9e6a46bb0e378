package com.elverel.sitesaml.webapp.spring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elverel.sitesaml.core.util.MoreObjects;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Serves /error for both HTML and non-HTML clients; subclasses supply the HTML page.
 */
public abstract class BaseErrorController implements ErrorController {
    private static final String ERROR_PATH = "/error";
    /**
     * Only these keys leave the controller. Other attributes Spring may supply, such as trace,
     * message or path, are dropped.
     */
    private static final Set<String> ALLOWED_ERROR_ATTRIBUTES = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(new String[] { "status", "timestamp", "requestId", "displayableMessage", "error", "exceptionClass" })));

    @Autowired
    private ErrorAttributes m_errorAttributes;

    // HTML error page.
    @RequestMapping(value = ERROR_PATH, produces = MediaType.TEXT_HTML_VALUE)
    public abstract ModelAndView errorHtml(HttpServletRequest request, HttpServletResponse response,
            SiteSAMLAuthenticationContext authenticationContext) throws JsonProcessingException;

    // Non-HTML output: the filtered error attributes as the response body.
    @RequestMapping(value = ERROR_PATH)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> error(HttpServletRequest request) {
        // The container sets this only on an error dispatch. A direct request to /error has none
        // and gets 404.
        Object errorStatus = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);

        if (errorStatus == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }

        Map<String, Object> body = getErrorAttributes(request);
        HttpStatus status = getStatus(body);
        return new ResponseEntity<>(body, status);
    }

    /**
     * Helper for the usual projection of error attributes into a template-safe
     * structure. For the actual pre-mangling payload, it is preferable to use
     * {@link ErrorAttributes#getErrorAttributes} directly.
     */
    protected Map<String, Object> getErrorAttributes(HttpServletRequest request) {
        // Null values become "" because Collectors.toMap throws on a null value.
        return m_errorAttributes
                .getErrorAttributes(new ServletWebRequest(request), ErrorAttributeOptions.defaults())
                .entrySet()
                .stream()
                .filter(e -> ALLOWED_ERROR_ATTRIBUTES.contains(e.getKey()))
                .collect(Collectors.toMap(e -> e.getKey(), e -> MoreObjects.firstNonNull(e.getValue(), "")));
    }

    /**
     * Helper for the default conversion of error data {@code errorAttributes}
     * into an HTTP status via the "status" attribute, or defaulting to 500
     * ("internal server error").
     */
    protected HttpStatus getStatus(Map<String, Object> errorAttributes) {
        try {
            // A non-Integer status fails the cast, and an unknown code fails valueOf; both give
            // 500. A null status was already turned into "" and also gives 500.
            return HttpStatus.valueOf((Integer) errorAttributes.get("status"));
        } catch (Exception e) {
            // We gave it our best shot to produce the status, but something
            // didn't line up.
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }
}
