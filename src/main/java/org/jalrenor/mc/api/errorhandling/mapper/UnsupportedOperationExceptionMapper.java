/*
 * Maps every UnsupportedOperationException that reaches JAX-RS to 502 Bad Gateway and logs it at
 * error level with the request method and URI. The body is an ExceptionDto without a stack trace,
 * wrapped in a ResponseWrapper and sent as JSON.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;

@Provider
@Slf4j
public class UnsupportedOperationExceptionMapper extends BaseExceptionMapper<UnsupportedOperationException>
{
    @Override
    public Response toResponse(UnsupportedOperationException e)
    {
        log.error("Request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.BAD_GATEWAY.getStatusCode())
                .entity(responseWrapper)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
