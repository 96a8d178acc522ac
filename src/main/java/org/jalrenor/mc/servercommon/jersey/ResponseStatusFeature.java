/*
 * For each resource method carrying ResponseStatus, registers a response filter bound to that
 * method. The filter replaces any 2xx status with the annotated one and leaves error responses
 * alone.
 */
package org.jalrenor.mc.servercommon.jersey;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;

import org.jalrenor.mc.servercommon.api.ResponseStatus;

/**
 * A method annotated with ResponseStatus answers a success with that status.
 */
class ResponseStatusFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // Only the method's own annotation is read; methods without it get no filter and keep
        // Jersey's default status.
        ResponseStatus responseStatus = resourceInfo.getResourceMethod().getAnnotation(ResponseStatus.class);
        if (responseStatus != null) {
            context.register(new StatusFilter(responseStatus.value()));
        }
    }

    private static final class StatusFilter implements ContainerResponseFilter {
        private final Response.Status status;

        private StatusFilter(Response.Status status) {
            this.status = status;
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            // Example: a method annotated CREATED that returns 200 answers 201, while a 404 or 500
            // from it keeps that status.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                response.setStatusInfo(status);
                // A 204 carries no body, so any returned entity is dropped.
                if (status == Response.Status.NO_CONTENT) {
                    response.setEntity(null);
                }
            }
        }
    }
}
