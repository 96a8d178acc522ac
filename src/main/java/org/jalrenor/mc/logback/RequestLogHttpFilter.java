/*
 * Servlet filter that writes one access-log entry per request, run once per request through
 * Spring's OncePerRequestFilter. Before passing the request on, it builds an HttpRequestLogEntry
 * and starts its timer. The entry holds the client address, method, URI, request length and user
 * agent. After the chain returns or throws, it stops the timer and adds the status, the current
 * user name and the response length. It then hands the entry to a LoggerFacade. Failures while
 * logging are caught and logged as warnings, so they never change the outcome of the request.
 */
package org.jalrenor.mc.logback;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.jalrenor.common.audit.request.RequestLogger;
import org.jalrenor.mc.common.security.CurrentUserProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter logs HTTP requests through the request logger. It integrates into the standard
 * Spring filter chain.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class RequestLogHttpFilter extends OncePerRequestFilter {
    private final HttpRequestRemoteAddressHelper remoteAddressHelper;
    private final LoggerFacade loggerFacade;
    private final CurrentUserProvider currentUserProvider;

    /**
     * Public constructor that wires the default address helper and the facade over the static
     * RequestLogger; the package-private constructor lets other implementations be passed in.
     */
    public RequestLogHttpFilter(CurrentUserProvider currentUserProvider) {
        this(new HttpRequestRemoteAddressHelper(), new DefaultLoggerFacade(), currentUserProvider);
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
        // Stays null when logging is off or safeBegin fails, and the finally block uses that to
        // skip the end step.
        HttpRequestLogEntry logEntry = null;
        try {
            if (loggerFacade.isEnabled()) {
                logEntry = safeBegin(request);
            }
            filterChain.doFilter(request, response);
        } finally {
            // isEnabled is checked again here, so an entry begun while logging was on is dropped
            // if logging was switched off during the request.
            if (loggerFacade.isEnabled() && logEntry != null) {
                safeEnd(logEntry, request, response);
            }
        }
    }

    /**
     * Starts the timer and creates a log entry object. This method guards against
     * exceptions and logs them instead of hiding them in the finally blocks.
     */
    private HttpRequestLogEntry safeBegin(HttpServletRequest request) {
        try {
            log.trace("Handling request: {} {}", request.getMethod(), request.getRequestURI());
            HttpRequestLogEntry logEntry = new HttpRequestLogEntry();

            logEntry
                    .remoteAddress(remoteAddressHelper.getRemoteAddress(request))
                    .method(request.getMethod())
                    .requestUri(request.getRequestURI())
                    .requestContentLength(request.getContentLengthLong())
                    .userAgent(request.getHeader(HttpHeaders.USER_AGENT));

            // The value returned by start() is what safeEnd later receives; the catch below makes
            // this method return null instead.
            return logEntry.start();
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
        }
        return null;
    }

    /**
     * Writes the log entry object to the logger (using the request and response info). This
     * method guards against exceptions and logs them instead of hiding them in the finally blocks.
     */
    private void safeEnd(HttpRequestLogEntry logEntry, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Stopping first makes the measured time cover only the filter chain, not the
            // user-name lookup or the facade call.
            logEntry.stop();
            log.trace("Handling response: {} {} -> {}", request.getMethod(), request.getRequestURI(), response.getStatus());
            logEntry.status(response.getStatus())
                    .username(currentUserProvider.getCurrentUserName().orElse(null))
                    .responseContentLength(getContentLength(response));
            loggerFacade.log(logEntry);
        } catch (Exception e) {
            log.warn("Caught error while logging HTTP request", e);
        }
    }

    private Long getContentLength(HttpServletResponse response) {
        String header = response.getHeader(HttpHeaders.CONTENT_LENGTH);
        if (header != null) {
            // A non-numeric Content-Length header throws here; safeEnd catches that, so the entry
            // is not logged.
            return Long.valueOf(header);
        }
        return null;
    }

    /**
     * Seam over the static RequestLogger, so the filter can be built with another implementation.
     */
    interface LoggerFacade {

        boolean isEnabled();

        void log(HttpRequestLogEntry logEntry);
    }

    static class DefaultLoggerFacade implements LoggerFacade {

        @Override
        public boolean isEnabled() {
            return RequestLogger.isEnabled();
        }

        @Override
        public void log(HttpRequestLogEntry logEntry) {
            RequestLogger.log(logEntry);
        }
    }
}
