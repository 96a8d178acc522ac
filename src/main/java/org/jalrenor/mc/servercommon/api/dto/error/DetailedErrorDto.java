/*
 * Plain error value. The two factories map Spring Security failures to the "Authentication" and
 * "Authorization" types, with no details.
 */
package org.jalrenor.mc.servercommon.api.dto.error;

import lombok.Getter;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;

@Getter
public class DetailedErrorDto implements ErrorDto {
    private final String type;
    private final String message;
    /**
     * Stored as given, without copying.
     */
    private final Object[] details;

    public DetailedErrorDto(String type, String message, Object[] details) {
        this.type = type;
        this.message = message;
        this.details = details;
    }

    public static DetailedErrorDto authenticationError(AuthenticationException exception) {
        // The exception's message reaches the client unchanged; details are null, not an empty
        // array.
        return new DetailedErrorDto("Authentication", exception.getMessage(), null);
    }

    public static DetailedErrorDto authorizationError(AccessDeniedException exception) {
        return new DetailedErrorDto("Authorization", exception.getMessage(), null);
    }
}
