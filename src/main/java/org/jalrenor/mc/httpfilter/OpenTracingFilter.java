/*
 * Servlet filter that wraps every request in a tracing span from the project's Tracer. It copies
 * the request headers into a map and passes them, with a "METHOD path" span name, to
 * startSpanFromIncomingHttpRequest. The returned Scope stays open while the rest of the chain
 * runs. Try-with-resources closes it even when the chain throws.
 */
package org.jalrenor.mc.httpfilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.opentracing.Scope;
import org.jalrenor.mc.opentracing.Tracer;
import org.springframework.web.filter.GenericFilterBean;

@Slf4j
@RequiredArgsConstructor
public class OpenTracingFilter extends GenericFilterBean {

  private final Tracer tracer;

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    try (Scope ignored = startSpan((HttpServletRequest) request)) {
      chain.doFilter(request, response);
    }
  }

  private Scope startSpan(HttpServletRequest request) {
    Map<String, String> headers = new HashMap<>();
    // getHeader returns the first value of a header, so only that first value of a repeated header
    // reaches the tracer.
    for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();) {
      String header = e.nextElement();
      headers.put(header, request.getHeader(header));
    }
    return tracer.startSpanFromIncomingHttpRequest(toSpanName(request), headers);
  }

  private String toSpanName(HttpServletRequest servletRequest) {
    // Uses the path info, which leaves out the servlet path, and a null path info is formatted as
    // "null": a GET with path info /buckets gives "GET /buckets".
    return String.format("%s %s", servletRequest.getMethod(), servletRequest.getPathInfo());
  }
}
