/*
 * Servlet filter that, once per request, swaps in wrapped request and response objects when a
 * matcher accepts the request, then continues the chain with them. Later filters and the servlet
 * see the wrapped objects, while earlier filters keep the originals.
 */
package com.elverel.sitesaml.webapp;

import java.io.IOException;
import java.util.function.UnaryOperator;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class RequestWrappingFilter extends OncePerRequestFilter {


    private final RequestMatcher m_requestMatcher;
    private final UnaryOperator<HttpServletRequest> m_requestWrapper;
    private final UnaryOperator<HttpServletResponse> m_responseWrapper;

    public RequestWrappingFilter(RequestMatcher requestMatcher, UnaryOperator<HttpServletRequest> requestWrapper, UnaryOperator<HttpServletResponse> responseWrapper) {
      m_requestMatcher = requestMatcher;
      m_requestWrapper = requestWrapper;
      m_responseWrapper = responseWrapper;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
      // A null matcher means nothing is ever wrapped.
      if (m_requestMatcher != null && m_requestMatcher.matches(request)) {
        // Each wrapper is optional, and a null one leaves its object unchanged, so one side can be
        // wrapped alone.
        request = m_requestWrapper == null ? request : m_requestWrapper.apply(request);
        response = m_responseWrapper == null ? response : m_responseWrapper.apply(response);
      }
      filterChain.doFilter(request, response);
    }

  }
