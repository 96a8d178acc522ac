/*
 * Error body for validation failures, with type "Validation", a message and optional details
 * exposed through Lombok getters. It is built from either a ValidationException or an
 * AlreadyExistsException.
 */
package org.jalrenor.mc.api.dto.error;

import lombok.Getter;

import org.jalrenor.mc.servercommon.api.dto.error.ErrorDto;
import org.jalrenor.mc.service.AlreadyExistsException;
import org.jalrenor.mc.service.exception.ValidationException;

@Getter
public class ValidationErrorDto implements ErrorDto
{
    private String message;
    private Object[] details;

    public String getType()
    {
        return "Validation";
    }

    public ValidationErrorDto(ValidationException exception)
    {
        this.message = exception.getMessage();
        // details is null when there is no cause; otherwise it is a one-element array holding the
        // cause's message.
        this.details = exception.getCause() == null
            ? null
            : new Object[] { exception.getCause().getMessage() };
    }

    public ValidationErrorDto(AlreadyExistsException exception)
    {
        // details is never set here, so it stays null.
        this.message = exception.getMessage();
    }
}
