/*
 * Writes a security error response in three steps: it sets the status and JSON content type, adds
 * the default application headers when a node property enables them, and serializes the error DTO
 * inside a ResponseWrapper to the body.
 */
package org.jalrenor.mc.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.dto.error.DetailedErrorDto;
import org.jalrenor.mc.service.McSystemService;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class McExceptionHandler {
    private final ObjectMapper objectMapper;
    private final McSystemService mcSystemService;

    public void handle(HttpServletResponse response, int status, DetailedErrorDto errorDto) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json; charset=UTF-8");
        // Headers are added before anything is written to the body, because headers set after the
        // response is committed would be ignored.
        if (isExposeAppHeadersEnabled()) {
            mcSystemService.getDefaultResponseHeaders().forEach(response::setHeader);
        }
        response.getWriter().println(objectMapper.writeValueAsString(new ResponseWrapper(errorDto)));
    }

    private boolean isExposeAppHeadersEnabled() {
        // The property is reread on each call. A missing value or any value other than "true"
        // (case-insensitive) parses to false, so the extra headers stay off by default.
        return Boolean.parseBoolean(EnvironmentProvider.getInstance().getNodeProperties().getValue(
                "mc.security.exposeApplicationHeaders"));
    }
}
