package org.jalrenor.mc.service;

import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.gc.GarbageCollector;
import org.jalrenor.mc.service.scheduling.SchedulingService;
import org.jalrenor.primitives.NodeIdSupplier;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Runs the garbage collector on the schedule given by the garbageCollector.schedule cluster
 * property. It is left out under the "test" profile.
 */
@Slf4j
@Service
@Profile("!test")
public class GarbageCollectorSchedulingService extends SchedulingService {
    private final static String GARBAGE_COLLECTOR_SCHEDULE = "garbageCollector.schedule";

    private final GarbageCollector gc;
    private final ClusterProperties clusterProperties;

    public GarbageCollectorSchedulingService(ClusterProperties clusterProperties, TaskScheduler taskScheduler,
                                             DataSource dataSource, JpdClients jpdClients, NodeIdSupplier nodeIdSupplier,
                                             NodeEventBus nodeEventBus) {
        super(taskScheduler);
        this.clusterProperties = clusterProperties;
        // The collector is built directly from the data source, clients, node id and event bus. It
        // is not a Spring bean.
        this.gc = new GarbageCollector(dataSource, jpdClients, nodeIdSupplier, nodeEventBus);
    }

    @Override
    protected Collection<ScheduledJob> getScheduledJobs() {
        return Collections.singletonList(
                ScheduledJob.builder()
                        .scheduleExpression(clusterProperties.getValue(GARBAGE_COLLECTOR_SCHEDULE))
                        .runnable(this::run)
                        .build()
        );
    }

    private void run() {
        gc.run();
    }
}
