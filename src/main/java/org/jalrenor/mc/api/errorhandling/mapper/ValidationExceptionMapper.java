/*
 * Maps ValidationException to 400 Bad Request, logging it at debug level with the request method
 * and URI. The body is a ValidationErrorDto, whose details hold the cause's message when there is
 * a cause, wrapped in a ResponseWrapper and sent as application/json.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ValidationErrorDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.jalrenor.mc.service.exception.ValidationException;

@Provider
@Slf4j
public class ValidationExceptionMapper extends BaseExceptionMapper<ValidationException>
{
    @Override
    public Response toResponse(ValidationException e)
    {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ValidationErrorDto(e));
        return Response.status(Response.Status.BAD_REQUEST.getStatusCode())
                .entity(responseWrapper)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
