package org.jalrenor.mc.servercommon.api.exceptionmapper;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * An exception mapper that knows the request it answers, for logging.
 */
public abstract class BaseExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    @Context
    protected Request request;

    @Context
    protected UriInfo uri;
}
