/*
 * Maps Spring's DuplicateKeyException to 409 Conflict and logs the request method and URI at debug
 * level. The body is an ExceptionDto built with includeStackTrace set to false, so the client gets
 * the type "Exception" and the message with null details, all inside a ResponseWrapper.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.springframework.dao.DuplicateKeyException;

@Provider
@Slf4j
public class DuplicateKeyExceptionMapper extends BaseExceptionMapper<DuplicateKeyException>
{
    @Override
    public Response toResponse(DuplicateKeyException e)
    {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper responseWrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.CONFLICT)
                .entity(responseWrapper)
                .build();
    }
}
