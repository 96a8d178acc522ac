/*
 * Serves a JSON endpoint that lets an administrator read and set the cluster-wide on-boarding
 * flag. Reads take the value from ClusterProperties under the key onBoarding.done. Writes go
 * through OnBoardingRepository and are followed by a ClusterPropertiesChanged event on the cluster
 * event bus. Each request first passes the current authentication to the admin check.
 */
package org.jalrenor.mc.onboarding.ui;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.springframework.security.core.context.SecurityContextHolder.getContext;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.ClusterPropertiesChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.UberOnBoardingRepositoryFacade;
import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("ui/v1/onboarding")
@Component
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class OnBoardingResource {

  private final ClusterEventBus clusterEventBus;
  private final ClusterProperties clusterProperties;
  private final OnBoardingRepository onBoardingRepository;
  private final AuthorizationService authorizationService;

  /**
   * Spring injects through this constructor, which builds the repository from the DataSource.
   */
  @Autowired
  public OnBoardingResource(ClusterEventBus clusterEventBus, ClusterProperties clusterProperties,
      DataSource dataSource, AuthorizationService authorizationService) {
    this(clusterEventBus, clusterProperties, new UberOnBoardingRepositoryFacade(dataSource), authorizationService);
  }

  @GET
  public OnBoardingStatus getStatus() {
    authorizationService.assertAdmin(getContext().getAuthentication());
    // Any value other than a case-insensitive "true" yields false; for example, a missing key
    // (null) or "yes" both give done=false.
    boolean done = Boolean.parseBoolean(clusterProperties.getValue("onBoarding.done"));
    return OnBoardingStatus.builder().done(done).build();
  }

  @PUT
  public void setStatus(@JsonSchema @NotNull OnBoardingStatus status) {
    authorizationService.assertAdmin(getContext().getAuthentication());
    if (status.isDone()) {
      log.info("Setting On-Boarding status to: done");
    } else {
      log.warn("Resetting On-Boarding status!");
    }
    onBoardingRepository.setOnBoardingStatus(status.isDone());
    // The event is submitted only after the write returns, so a write that throws announces no
    // change.
    clusterEventBus.submit(ClusterPropertiesChanged.INSTANCE);
  }
}
