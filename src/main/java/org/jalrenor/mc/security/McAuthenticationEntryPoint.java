/*
 * Answers failed authentication with a 401 JSON error. AccessTokenFilter calls it when the token
 * provider throws an AuthenticationException.
 */
package org.jalrenor.mc.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.servercommon.api.dto.error.DetailedErrorDto;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class McAuthenticationEntryPoint implements AuthenticationEntryPoint {
    private final McExceptionHandler exceptionHandler;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        // The error DTO is built from the exception, and the writing is left to McExceptionHandler
        // so that the format matches the 403 path.
        exceptionHandler.handle(response, HttpServletResponse.SC_UNAUTHORIZED,
                DetailedErrorDto.authenticationError(authException));
    }
}
