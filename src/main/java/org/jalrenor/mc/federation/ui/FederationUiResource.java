/*
 * Serves REST endpoints under ui/v1/federation that list a JPD's federation candidates, trigger a
 * full sync towards a named target server, and apply a star topology. Each endpoint first calls
 * authorizationService.assertAdmin with the current Spring Security authentication. It then
 * resolves the JPD id from the path or body through findJpd. applyStar normalises the
 * CandidatesSetupDto body into a StarTopologySetup and passes it to StarFederalizationService
 * together with a SetupReportDto that the service fills in.
 */
package org.jalrenor.mc.federation.ui;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.federation.EntityType;
import org.jalrenor.mc.federation.FederationConfigInterruptedException;
import org.jalrenor.mc.federation.JpdGoneException;
import org.jalrenor.mc.federation.PermissionFilters;
import org.jalrenor.mc.federation.StarFederalizationService;
import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;
import org.jalrenor.mc.federation.star.StarTopologySetup;
import org.jalrenor.mc.persistence.entity.EntityNotFoundException;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.service.exception.ValidationException;
import org.jalrenor.primitives.JpdId;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
@Path("ui/v1/federation")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FederationUiResource {

    private final AccessFederationResourceService accessFederationResourceService;
    private final StarFederalizationService starFederalizationService;
    private final FederalizableJpdRepository federalizableJpdRepository;
    private final AuthorizationService authorizationService;

    @Inject
    public FederationUiResource(AccessFederationResourceService accessFederationResourceService,
                                StarFederalizationService starFederalizationService,
                                FederalizableJpdRepository federalizableJpdRepository,
                                AuthorizationService authorizationService) {
        this.accessFederationResourceService = accessFederationResourceService;
        this.starFederalizationService = starFederalizationService;
        this.federalizableJpdRepository = federalizableJpdRepository;
        this.authorizationService = authorizationService;
    }

    @GET
    @Path("access/{jpdId}/candidates")
    public CandidatesSetupDto getCandidates(@PathParam("jpdId") String jpdId) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return accessFederationResourceService.getCandidatesSetupDto(findJpd(jpdId));
    }

    @POST
    @Path("access/{jpdId}/full_sync/{targetServerName}")
    public Response triggerFullSync(@PathParam("jpdId") String jpdId, @PathParam("targetServerName") String targetServerName) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The broadcast is addressed by the JPD's stored base URL, not its id; targetServerName is
        // passed on as given.
        accessFederationResourceService.triggerFullBroadcast(findJpd(jpdId).getBaseUrl(), targetServerName);
        // Success answers 204 No Content; failures reach the caller as exceptions from the
        // service.
        return Response.noContent().build();
    }

    /**
     * Applies a star from the body's source to its targets with its entities and permissions
     * filter; an interrupted setup answers 409 with the report so far.
     */
    @POST
    @Path("star")
    public Response applyStar(CandidatesSetupDto setup) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Only a null body or a null source is rejected here; every other missing part gets a
        // default below.
        if (setup == null || setup.getSource() == null) {
            throw new ValidationException("A source is required");
        }
        // Only the body's source id is used; the name and base URL come from the stored JPD, not
        // from the body.
        FederalizableJpd source = findJpd(setup.getSource().getId());
        List<InstanceSetupDto> targets = Optional.ofNullable(setup.getTargets()).orElse(List.of());
        PermissionsFilterDto filter = Optional.ofNullable(setup.getPermissionsFilter())
                .orElse(new PermissionsFilterDto(List.of(), List.of()));
        // Target ids that are null or fail to parse become null ids, which StarFederalization
        // skips. A missing or empty entities set means EntityType.all(). Null include or exclude
        // lists become empty lists, and List.copyOf copies the others and throws
        // NullPointerException on a null element.
        StarTopologySetup starSetup = StarTopologySetup.builder()
                .source(StarTopologySetup.Instance.builder()
                        .id(source.getJpdId()).name(source.getName()).url(source.getBaseUrl().getRawValue()).build())
                .targets(targets.stream()
                        .map(target -> StarTopologySetup.Instance.builder()
                                .id(target.getId() == null ? null : JpdId.parse(target.getId()).orElse(null))
                                .name(target.getName())
                                .url(target.getUrl())
                                .build())
                        .toList())
                .entityTypesToSync(setup.getEntities() == null || setup.getEntities().isEmpty()
                        ? EntityType.all() : new TreeSet<>(setup.getEntities()))
                .permissionFilters(new PermissionFilters(
                        filter.getInclude() == null ? List.of() : List.copyOf(filter.getInclude()),
                        filter.getExclude() == null ? List.of() : List.copyOf(filter.getExclude())))
                .build();
        // Created before the call so that, on interruption, whatever the service already recorded
        // can still be returned.
        SetupReportDto report = new SetupReportDto();
        try {
            starFederalizationService.applyStar(starSetup, report);
        } catch (JpdGoneException e) {
            // A JPD that disappears during the setup is answered the same way as an unknown id in
            // findJpd.
            throw new EntityNotFoundException(FederalizableJpd.class, e.getMessage());
        } catch (FederationConfigInterruptedException e) {
            // The interruption is only logged as a warning; the caller still gets the partial
            // report rather than an error.
            log.warn(MessageFormat.format("Star setup from {0} interrupted: {1}", source.getName(), e.getMessage()));
            return Response.status(Response.Status.CONFLICT).entity(report).build();
        }
        return Response.ok(report).build();
    }

    private FederalizableJpd findJpd(String jpdId) {
        // A null id, or one that JpdId.parse rejects with an empty Optional, gives
        // ValidationException naming the raw string; a well-formed id with no stored JPD gives
        // EntityNotFoundException.
        JpdId id = Optional.ofNullable(jpdId).flatMap(JpdId::parse)
                .orElseThrow(() -> new ValidationException(MessageFormat.format("Invalid JPD id {0}", jpdId)));
        return federalizableJpdRepository.findByJpdId(id)
                .orElseThrow(() -> new EntityNotFoundException(FederalizableJpd.class, jpdId));
    }
}
