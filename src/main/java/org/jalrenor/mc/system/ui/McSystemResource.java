/*
 * Serves admin-only UI endpoints for the license type and PDN download-usage reports. Each request
 * checks the caller's authentication as admin first, then reads through repositories that the
 * injected constructor builds directly from the DataSource and Clock. The usage report is either
 * complete or limited to the top N entries, with N checked to be within 1 to 100. Both cases pair
 * the entries with the overall summary through the mapper.
 */
package org.jalrenor.mc.system.ui;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.springframework.security.core.context.SecurityContextHolder.getContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.time.Clock;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jdbc.repositories.McLicenseRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Slf4j
@Path("ui/v1")
@Component
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class McSystemResource {

    private final McLicenseRepositoryFacade mcLicenseRepository;
    private final UberPdnUsageRepository pdnUsageRepository;
    private final AuthorizationService authorizationService;

    /**
     * Builds both repositories itself from the shared DataSource rather than receiving them as
     * beans.
     */
    @Inject
    public McSystemResource(DataSource dataSource, Clock clock, AuthorizationService authorizationService) {
        this.mcLicenseRepository = new McLicenseRepositoryFacade(dataSource);
        this.pdnUsageRepository = new UberPdnUsageRepository(dataSource, clock);
        this.authorizationService = authorizationService;
    }

    @GET
    @Path("system/service")
    public McLicenseResponse getLicense() {
        Authentication authentication = getContext().getAuthentication();
        authorizationService.assertAdmin(authentication);

        // An empty license type becomes null, which McLicenseResponse still writes as "license":
        // null.
        return new McLicenseResponse(mcLicenseRepository.calculateMcLicenseType().map(Enum::name).orElse(null));
    }

    @GET
    @Path("system/usage/pdn")
    public PdnUsageResponse getPdnUsage(@QueryParam("top") Integer top) {
        Authentication authentication = getContext().getAuthentication();
        authorizationService.assertAdmin(authentication);

        // Without top the whole report is returned. The summary is never limited by top in either
        // branch.
        if (top == null) {
            var report = pdnUsageRepository.findAll();
            return PdnMonitoringMapper.INSTANCE.map(report, pdnUsageRepository.getSummary());
        }
        // The bounds are inclusive: top=1 and top=100 pass, while 0 or 101 produce a 400 Bad
        // Request.
        if (top < 1) {
            throw new BadRequestException("Invalid top value, must be at least 1");
        }
        if (top > 100) {
            throw new BadRequestException("Invalid top value, must be at most 100");
        }
        var report = pdnUsageRepository.findTop(top);
        return PdnMonitoringMapper.INSTANCE.map(report, pdnUsageRepository.getSummary());
    }

    /**
     * @deprecated Use {@link #getPdnUsage(Integer)} instead.
     */
    @Deprecated(since = "4.10.0")
    @GET
    @Path("system/usage/p2p")
    public PdnUsageResponse getP2pUsage(@QueryParam("top") Integer top) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        authorizationService.assertAdmin(authentication);

        // Delegates after its own admin check, so on this path the admin check runs twice.
        return getPdnUsage(top);
    }
}
