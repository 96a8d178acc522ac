/*
 * Answers Spring Security access-denied failures with a 403 JSON error body, written through the
 * shared McExceptionHandler.
 */
package org.jalrenor.mc.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.servercommon.api.dto.error.DetailedErrorDto;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class McAccessDeniedHandler implements AccessDeniedHandler {
    private final McExceptionHandler exceptionHandler;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException {
        // Delegating the status and body gives denied responses the same JSON wrapper and optional
        // headers as 401 responses.
        exceptionHandler.handle(response, HttpServletResponse.SC_FORBIDDEN,
                DetailedErrorDto.authorizationError(accessDeniedException));
    }
}
