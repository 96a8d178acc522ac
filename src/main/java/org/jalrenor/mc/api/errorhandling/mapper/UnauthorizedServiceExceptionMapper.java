/*
 * Maps UnauthorizedServiceException to 403 Forbidden. The request method, URI and exception are
 * logged at debug level. The client gets an ExceptionDto with the message and no stack trace,
 * wrapped in a ResponseWrapper and sent with an explicit application/json content type.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.jalrenor.mc.service.exception.UnauthorizedServiceException;

@Provider
@Slf4j
public class UnauthorizedServiceExceptionMapper extends BaseExceptionMapper<UnauthorizedServiceException>
{
        @Override
        public Response toResponse(UnauthorizedServiceException e)
        {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.FORBIDDEN.getStatusCode())
                .entity(responseWrapper)
                .type(MediaType.APPLICATION_JSON)
                .build();
        }
}
