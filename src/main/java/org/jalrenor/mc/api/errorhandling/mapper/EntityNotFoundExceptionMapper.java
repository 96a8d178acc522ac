/*
 * Maps EntityNotFoundException to 404 Not Found. The exception message reaches the client in an
 * ExceptionDto inside a ResponseWrapper, with no stack trace because includeStackTrace is false.
 * The full exception, together with the request method and URI, goes only to the debug log.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.persistence.entity.EntityNotFoundException;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;

@Provider
@Slf4j
public class EntityNotFoundExceptionMapper extends BaseExceptionMapper<EntityNotFoundException>
{
    @Override
    public Response toResponse(EntityNotFoundException e)
    {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.NOT_FOUND)
            .entity(responseWrapper)
            .build();
    }
}
