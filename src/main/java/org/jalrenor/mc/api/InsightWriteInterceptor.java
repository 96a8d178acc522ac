/*
 * JAX-RS writer interceptor that unwraps responses before they are written. When the entity's
 * declared generic type is InsightResponseWrapper, the entity is swapped for its data, so the
 * client receives only the inner value.
 */
package org.jalrenor.mc.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.WriterInterceptor;
import jakarta.ws.rs.ext.WriterInterceptorContext;

import java.io.IOException;

/**
 * This interceptor unwraps intermediary wrapper object class
 * responses before the response is delivered to the client.
 */
@Provider
public class InsightWriteInterceptor implements WriterInterceptor {

    @Context
    private HttpServletResponse response;

    @Context
    private HttpServletRequest request;

    @Override
    public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {

        // Compares the declared generic type rather than the entity's runtime class, and matches
        // only when that type equals the raw wrapper class.
        if (InsightResponseWrapper.class.equals(context.getGenericType())) {
            Object entity = context.getEntity();

            context.setEntity(((InsightResponseWrapper<?>) entity).getData());
        }

        // Always passes control on to the next interceptor or message body writer, so entities of
        // any other type are written unchanged.
        context.proceed();
    }
}
