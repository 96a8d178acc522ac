/*
 * Servlet filter that authenticates a request from its Authorization header when the header holds
 * a Bearer token. The token after the prefix goes to the AuthenticationProvider. On success the
 * result is stored in the thread's SecurityContextHolder for the rest of the chain. On an
 * AuthenticationException the entry point writes the error response and the chain does not
 * continue. Requests without a Bearer header pass through unchanged.
 */
package org.jalrenor.mc.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.GenericFilterBean;

/**
 * A filter which authenticates requests having a 'Bearer' authorization header.
 */
@Slf4j
public class AccessTokenFilter extends GenericFilterBean {
    private static final String BEARER = "Bearer ";
    private static final String AUTHORIZATION = "Authorization";

    private final AuthenticationProvider authenticationProvider;
    private final AuthenticationEntryPoint authenticationEntryPoint;

    public AccessTokenFilter(AuthenticationProvider authenticationProvider,
                             AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.authenticationProvider = authenticationProvider;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;

        // Only a header that starts exactly with "Bearer " (case-sensitive, including the space)
        // yields a token. For example, "Bearer abc" gives "abc", while "Basic xyz" maps to null
        // and leaves the Optional empty.
        Optional<String> tokenHeader = Optional.ofNullable(req.getHeader(AUTHORIZATION))
                .map(it -> it.startsWith(BEARER) ? it.substring(BEARER.length()) : null);
        if (tokenHeader.isPresent()) {
            try {
                log.debug("Found 'Authorization Bearer' header, begin authentication");
                Authentication authentication = authenticationProvider.authenticate(tokenHeader.get());
                log.debug("Authentication success");
                SecurityContextHolder.getContext().setAuthentication(authentication);

                // The chain runs inside the try, so the authentication stays set for downstream
                // filters and handlers. Any AuthenticationException thrown further down the chain
                // also lands in the catch below.
                chain.doFilter(request, response);
            } catch (AuthenticationException e) {
                log.info("Authentication failed: {}", e.getMessage());
                log.debug("Authentication failed", e);
                authenticationEntryPoint.commence(req, (HttpServletResponse) response, e);
            } finally {
                // Clearing in finally keeps this authentication from carrying over to the next
                // request served by the same thread, whether the request succeeded or failed.
                SecurityContextHolder.clearContext();
            }
        } else {
            chain.doFilter(request, response);
        }
    }
}
