/*
 * JAX-RS endpoints under the path v1/jpds. The version template only matches the literal text v1.
 * Each method asserts an admin caller, using the Spring Security context of the current thread. It
 * then hands the work to one JpdResourceController, which the constructor builds from the injected
 * collaborators. The resource passes method references that turn a JpdRequest into a ChangeRequest
 * and a stored Jpd into a JpdResponse. This keeps the controller generic over the wire types.
 */
package org.jalrenor.mc.jpd.pub.v1;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jpd.JpdResourceController;
import org.jalrenor.mc.jpd.ProjectService;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.primitives.JpdIdSupplier;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Registers, reads, updates and deletes JPDs. Every endpoint calls assertAdmin first; the
 * controller does not check access itself.
 */
@Slf4j
@Path("{version:v1}/jpds")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JpdPublicResource {

    /**
     * Created in the constructor rather than injected. Its type parameters fix the response and
     * request types that the converter references below must match.
     */
    private final JpdResourceController<JpdResponse, JpdRequest> controller;
    private final AuthorizationService authorizationService;

    @Inject
    public JpdPublicResource(
            JpdReadRepository jpdReadRepository,
            JpdWriteRepository jpdWriteRepository,
            RemoteJpdClientProvider remoteJpdClientProvider,
            LegacyClientProvider legacyClientProvider,
            ServerDetailsClientProvider serverDetailsClientProvider,
            ClusterEventBus eventBus,
            JpdIdSupplier localJpdIdSupplier,
            JpdSaasHelper jpdSaasHelper,
            ProjectService projectService,
            AuthorizationService authorizationService) {
        this.controller = new JpdResourceController<>(jpdReadRepository, jpdWriteRepository, remoteJpdClientProvider,
                legacyClientProvider, serverDetailsClientProvider, eventBus, localJpdIdSupplier, jpdSaasHelper,
                projectService);
        this.authorizationService = authorizationService;
    }

    @POST
    @ResponseStatus(Response.Status.CREATED)
    public JpdResponse register(@NotNull @Valid JpdRequest request) {
        // The admin check runs before the controller is called, so a rejected caller causes no
        // lookup, registration or write.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The controller receives the body together with two converters. One turns the request
        // into a ChangeRequest and the other turns the stored Jpd into the JSON answer. The
        // @ResponseStatus annotation turns success into 201.
        return controller.register(request, JpdRequest::toChangeRequest, JpdResponse::of);
    }

    @GET
    @Path("{id}")
    public JpdResponse get(@PathParam("id") String jpdId) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The path id is passed on as raw text; this class does not parse or check it.
        return controller.getByJpdId(jpdId, JpdResponse::of);
    }

    @PUT
    @Path("{id}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void update(@PathParam("id") String jpdId, @NotNull @Valid JpdRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // No body is returned; success is answered with 204, as annotated.
        controller.update(request, jpdId, JpdRequest::toChangeRequest);
    }

    @DELETE
    @Path("{id}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void delete(@PathParam("id") String jpdId) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Like update, a successful delete is answered with 204 and no body.
        controller.deleteJpd(jpdId);
    }
}
