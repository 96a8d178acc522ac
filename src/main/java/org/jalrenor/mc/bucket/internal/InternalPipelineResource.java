/*
 * Serves an internal GET at internal/v1/pipelines/info, where the path pattern admits only v1; it
 * checks that the caller is an admin, then returns the bucket service's total of available
 * pipeline executions as execution_nodes.
 */
package org.jalrenor.mc.bucket.internal;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * API for internal (not available for users) actions with Pipelines.
 */
@Slf4j
@Component
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("internal/{version:v1}/pipelines")
@RequiredArgsConstructor
public class InternalPipelineResource {

    private static final String X_JFROG_PIPELINES_SESSION_ID = "X-JFrog-Pipelines-Session-Id";

    private final LicenseBucketService licenseBucketService;
    private final AuthorizationService authorizationService;

    @GET
    @Path("info")
    public Response getPipelineInfo(@HeaderParam(X_JFROG_PIPELINES_SESSION_ID) String sessionId) {
        // The admin check runs before the bucket service is queried, and uses the authentication
        // held in the current security context.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The session id read from the request header is copied unchanged onto the response under
        // the same header name.
        return Response
                .ok(new PipelineInfoResponse(licenseBucketService.calculateTotalPipelineExecutionsAvailable()))
                .header(X_JFROG_PIPELINES_SESSION_ID, sessionId)
                .build();
    }

}
