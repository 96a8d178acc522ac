/*
 * Serves the versioned JSON system endpoints: a constant ping, deprecated node health, service
 * info, readiness, liveness and an admin-only version. All health endpoints share one response
 * shape. It is a LivenessReadinessResponse with code OK and status 200, or code UNAVAILABLE with a
 * message and status 503. Readiness and node health use a fixed failure message, while liveness
 * passes through the reason returned by the system service. Service info tolerates a failing URL
 * lookup by returning a null url.
 */
package org.jalrenor.mc.system.pub;

import static jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.service.McSystemService;
import org.jalrenor.mc.service.NodeHealthCheckService;
import org.jalrenor.mc.service.system.LivenessReadinessResponse;
import org.jalrenor.mc.service.system.SystemService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The version path parameter is constrained by regex to the literal v1, so any other version
 * segment does not match this resource.
 */
@Slf4j
@Path("{version:v1}/system")
@RequiredArgsConstructor
@Component
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SystemResource {

    /**
     * Used as the 503 message by readiness and node health, not by liveness.
     */
    public static final String READINESS_RESOURCES_FAILED = "One or more of the dependent services/resources have failed";

    private static final String OK = "OK";
    private static final String UNAVAILABLE = "UNAVAILABLE";

    private final NodeHealthCheckService nodeHealthCheckService;
    private final McSystemService mcSystemService;
    private final SystemService systemService;
    private final AuthorizationService authorizationService;


    /**
     * Ping endpoint returning {@link LivenessReadinessResponse} serialized as JSON.
     *
     * @return "OK" with a 200 status.
     */
    @GET
    @Path("ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping() {
        // No dependency is consulted, so this only shows that the process answers HTTP.
        return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
    }

    /**
     * @deprecated calls to this resource are restricted to v1 only, and it is marked {@code forRemoval=true}.
     */
    @GET
    @Path("health_check/node")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated(since = "v1", forRemoval = true)
    public Response clusterNodeHealthCheck() {
        if (!nodeHealthCheckService.isHealthy()) {
            return Response.status(SERVICE_UNAVAILABLE).entity(LivenessReadinessResponse.builder()
                    .code(UNAVAILABLE)
                    .message(READINESS_RESOURCES_FAILED)
                    .build()).build();
        }
        return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
    }

    @GET
    @Path("service")
    public SystemInfoResponse getSystemInfo() {
        // The URL goes through getBaseUrlSafe, so a failure there yields a null url instead of
        // failing the request. Errors from the other lookups still propagate.
        return SystemInfoResponse.builder()
                .id(mcSystemService.getMcServiceId().getFormattedName())
                .url(getBaseUrlSafe())
                .utcTimeOffset(mcSystemService.getUtcTimeOffset())
                .timeZoneId(mcSystemService.getTimeZoneId())
                .build();
    }

    @GET
    @Path("readiness")
    public Response readiness(@QueryParam("noCache") boolean noCache) {
        // A boolean query parameter is false when absent, so the cached check runs unless the
        // request gives ?noCache=true.
        boolean readiness = noCache ? systemService.readinessNoCache() : systemService.readiness();
        if (readiness) {
            return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
        }
        return Response.status(SERVICE_UNAVAILABLE).entity(LivenessReadinessResponse.builder()
                .code(UNAVAILABLE)
                .message(READINESS_RESOURCES_FAILED)
                .build()).build();
    }

    @GET
    @Path("liveness")
    public Response liveness() {
        // An empty Optional means alive. A present value is the failure reason and becomes the 503
        // message.
        Optional<String> livenessResponseOptional = systemService.liveness();
        if (livenessResponseOptional.isEmpty()) {
            return Response.ok(LivenessReadinessResponse.builder().code(OK).build()).build();
        }
        return Response.status(SERVICE_UNAVAILABLE).entity(LivenessReadinessResponse.builder()
                .code(UNAVAILABLE)
                .message(livenessResponseOptional.get())
                .build()).build();
    }

    @GET
    @Path("version")
    public Response version() {
        // The version is read only if assertAdmin returns normally for the current authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        authorizationService.assertAdmin(authentication);

        return Response.ok(mcSystemService.getMcVersion()).build();
    }

    /**
     * Swallows any exception from the URL lookup, logs it only at debug level, and returns null.
     */
    private String getBaseUrlSafe() {
        try {
            return mcSystemService.getUrl();
        } catch (Exception e) {
            log.debug("Error while getting platform URL", e);
            return null;
        }
    }
}
