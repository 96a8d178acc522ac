package org.jalrenor.mc.service;

import java.time.Clock;
import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.ProjectFeatureRepository;
import org.jalrenor.mc.projects.redistribute.RedistributeProjectsController;
import org.jalrenor.mc.service.scheduling.SchedulingService;
import org.jalrenor.primitives.NodeIdSupplier;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Periodically redistributes projects, using a schedule expression read from the cluster
 * properties.
 */
@Slf4j
@Service
@Profile("!test")
public class UpdateProjectsSchedulingService extends SchedulingService {


    private final ClusterProperties clusterProperties;
    private final RedistributeProjectsController redistributeProjectsController;

    public UpdateProjectsSchedulingService(ClusterProperties clusterProperties,
                                           NodeEventBus nodeEventBus,
                                           TaskScheduler taskScheduler,
                                           NodeIdSupplier nodeIdSupplier,
                                           DataSource dataSource,
                                           JpdClients jpdClients,
                                           Clock clock,
                                           Timeouts timeouts) {
        super(taskScheduler);
        this.clusterProperties = clusterProperties;
        // The controller and its repository are built here per service instance, not taken from
        // the Spring context.
        this.redistributeProjectsController = new RedistributeProjectsController(
                nodeEventBus,
                nodeIdSupplier,
                new ProjectFeatureRepository(dataSource, clock),
                jpdClients,
                timeouts
        );
    }

    @Override
    protected Collection<ScheduledJob> getScheduledJobs() {
        // The expression is passed through unchecked; an invalid value surfaces only when the
        // scheduler parses it.
        return Collections.singletonList(ScheduledJob.builder()
                .scheduleExpression(clusterProperties.getValue("projects.updateSchedule"))
                .runnable(redistributeProjectsController::redistribute)
                .build()
        );
    }
}
