/*
 * Maps ServiceException to 400 Bad Request and logs it at error level with the request method and
 * URI. The body is an ExceptionDto without a stack trace, wrapped in a ResponseWrapper, and the
 * response content type is set explicitly to JSON.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.jalrenor.mc.service.exception.ServiceException;

@Provider
@Slf4j
public class ServiceExceptionMapper extends BaseExceptionMapper<ServiceException>
{
    @Override
    public Response toResponse(ServiceException e)
    {
        log.error("Request {} {} failed: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.BAD_REQUEST.getStatusCode())
                .entity(responseWrapper)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
