package org.jalrenor.mc.gridtopology.pub.v1;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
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

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.gridtopology.GridTopologyResourceController;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Every endpoint calls assertAdmin on the current Spring Security authentication before reaching
 * the controller. A new endpoint needs the same call, because the controller does not check access
 * itself.
 */
@Slf4j
@Path("{version:v1}/topologies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GridTopologyPublicResource {

    private final GridTopologyResourceController controller;
    private final AuthorizationService authorizationService;

    @Inject
    public GridTopologyPublicResource(GridTopologyResourceController controller, AuthorizationService authorizationService) {
        this.controller = controller;
        this.authorizationService = authorizationService;
    }

    /**
     * Lists all configured topologies.
     *
     * @return list of all topologies with their sites
     */
    @GET
    public List<GridTopologyResponse> getAll() {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return controller.getAll();
    }

    /**
     * Returns aggregate grid statistics (total topology and site counts).
     *
     * @return grid statistics
     */
    @GET
    @Path("stats")
    public TopologyStatsResponse getStats() {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return controller.getStats();
    }

    /**
     * Returns details of a specific topology.
     *
     * @param topologyKey the topology key
     * @return the topology details
     */
    @GET
    @Path("{key}")
    public GridTopologyResponse getByKey(@NotBlank @PathParam("key") String topologyKey) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return controller.getByKey(topologyKey);
    }

    /**
     * Creates a new topology.
     *
     * @param request the topology creation request
     * @return the created topology
     */
    @POST
    @ResponseStatus(Response.Status.CREATED)
    public GridTopologyResponse create(@NotNull @Valid GridTopologyRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return controller.create(request);
    }

    /**
     * Updates an existing topology.
     *
     * @param topologyKey the topology key
     * @param request     the update request containing name, description, and sites
     */
    @PUT
    @Path("{key}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void update(@NotBlank @PathParam("key") String topologyKey, @NotNull @Valid GridTopologyUpdateRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        controller.update(topologyKey, request);
    }

    /**
     * Deletes a topology.
     *
     * @param topologyKey the topology key
     */
    @DELETE
    @Path("{key}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void delete(@NotBlank @PathParam("key") String topologyKey) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        controller.delete(topologyKey);
    }
}
