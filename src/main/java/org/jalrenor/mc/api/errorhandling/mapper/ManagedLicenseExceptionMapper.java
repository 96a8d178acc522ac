/*
 * Maps ManagedLicenseException to 409 Conflict. The exception is logged with the request method
 * and URI at debug level. The client receives an ExceptionDto inside a ResponseWrapper, carrying
 * the message and no stack trace because includeStackTrace is false.
 */
package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;
import org.jalrenor.mc.service.exception.ManagedLicenseException;

@Provider
@Slf4j
public class ManagedLicenseExceptionMapper extends BaseExceptionMapper<ManagedLicenseException>
{
    @Override
    public Response toResponse(ManagedLicenseException e)
    {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        ResponseWrapper wrapper = new ResponseWrapper(new ExceptionDto(e, false));
        return Response.status(Response.Status.CONFLICT)
            .entity(wrapper)
            .build();
    }
}
