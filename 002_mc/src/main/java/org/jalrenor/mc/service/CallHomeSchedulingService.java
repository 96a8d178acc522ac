package org.jalrenor.mc.service;

import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.callhome.CallHomeController;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.service.scheduling.SchedulingService;
import org.jalrenor.primitives.NodeIdSupplier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Runs call-home collection on a schedule. It is enabled unless callHome.enabled is set to
 * something other than "true", and it is left out under the "test" profile.
 */
@Slf4j
@Service
@Profile("!test")
@ConditionalOnProperty(value = "callHome.enabled", havingValue = "true", matchIfMissing = true)
public class CallHomeSchedulingService extends SchedulingService {
    private final CallHomeController controller;
    private final ClusterProperties clusterProperties;

    public CallHomeSchedulingService(ClusterProperties clusterProperties, TaskScheduler taskScheduler,
                                     JpdClients jpdClients, DataSource dataSource, NodeIdSupplier nodeIdSupplier,
                                     NodeEventBus nodeEventBus) {
        super(taskScheduler);
        this.clusterProperties = clusterProperties;
        // The controller is built here rather than injected, so it shares this service's data
        // source, clients and node identity.
        this.controller = new CallHomeController(dataSource, jpdClients, nodeIdSupplier, nodeEventBus);
    }

    @Override
    protected Collection<ScheduledJob> getScheduledJobs() {
        return Collections.singletonList(
                ScheduledJob.builder()
                        .scheduleExpression(clusterProperties.getValue("callHome.schedule"))
                        .runnable(this::run)
                        .build()
        );
    }

    private void run() {
        controller.collectAndSend();
    }
}
