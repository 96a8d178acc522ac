/*
 * Serves a JSON GET endpoint at internal/v1/system/usage/pdn that returns download usage per jpd
 * plus an overall summary. Each request first asserts that the current Spring Security
 * authentication belongs to a service admin. It then reads all usage rows and the summary from the
 * repository and hands both to the mapper, which builds the response.
 */
package org.jalrenor.mc.system.internal;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Clock;
import java.util.Collection;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Slf4j
@SuppressWarnings("java:S1068")
@Component
@Path("internal/v1/system")
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class InternalSystemResource {

    private final UberPdnUsageRepository pdnUsageRepository;
    private final AuthorizationService authorizationService;

    @Inject
    public InternalSystemResource(DataSource dataSource, Clock clock, AuthorizationService authorizationService) {
        // The repository is built here from the injected DataSource and Clock, so one instance
        // serves every request.
        pdnUsageRepository = new UberPdnUsageRepository(dataSource, clock);
        this.authorizationService = authorizationService;
    }

    @GET
    @Path("usage/pdn")
    public PdnUsageResponse getPdnUsage() {
        // The admin assertion runs before either query is made.
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        Collection<UberPdnUsageRepository.JpdPdnUsage> all = pdnUsageRepository.findAll();
        UberPdnUsageRepository.Summary summary = pdnUsageRepository.getSummary();
        return PdnMonitoringMapper.INSTANCE.map(all, summary);
    }

}
