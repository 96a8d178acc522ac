/*
 * Turns an AlreadyExistsException into a 409 Conflict response. The body is a ValidationErrorDto
 * inside a ResponseWrapper and carries only the exception message. The request and uri fields
 * inherited from BaseExceptionMapper supply the method and URI, which are logged at debug level
 * with the full exception.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ValidationErrorDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.jalrenor.mc.service.AlreadyExistsException;

@Provider
@Slf4j
public class AlreadyExistsExceptionMapper extends BaseExceptionMapper<AlreadyExistsException>
{

    @Override
    public Response toResponse(AlreadyExistsException e) {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ValidationErrorDto(e));
        return Response.status(Response.Status.CONFLICT)
                .entity(responseWrapper)
                .build();
    }
}
