package org.jalrenor.mc.api.errorhandling.mapper;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.api.dto.error.ExceptionDto;
import org.jalrenor.mc.servercommon.api.ResponseWrapper;
import org.jalrenor.mc.servercommon.api.exceptionmapper.BaseExceptionMapper;

/**
 * Keeps the status and headers of a 4xx raised by a resource and puts its message in the body; an
 * exception that already carries a body is answered as it is.
 */
@Provider
@Slf4j
public class ClientErrorExceptionMapper extends BaseExceptionMapper<ClientErrorException> {

    @Override
    public Response toResponse(ClientErrorException e) {
        log.debug("Request {} {} rejected: {}", request.getMethod(), uri.getRequestUri(), e.getMessage(), e);
        if (e.getResponse().hasEntity()) {
            return e.getResponse();
        }
        // fromResponse keeps the exception's status and headers. Only the content type and body
        // change, so a 409 stays 409 with its message wrapped as JSON.
        return Response.fromResponse(e.getResponse())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ResponseWrapper(new ExceptionDto(e, false)))
                .build();
    }
}
