/*
 * Starts the node once the Spring context is refreshed, outside test profiles. On each refresh it
 * subscribes to TerminateEvent, logs the startup time and port, and hands bootstrap to a
 * background thread, then starts the context. A successful bootstrap publishes the first
 * Membership, then JpdsChanged, on NodeEventBus. A terminate event or a bootstrap failure calls
 * SpringApplication.exit with exit code 0.
 */
package org.jalrenor.mc.startup;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.TerminateEvent;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.ServiceType;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
@Profile("!test")
public class SmartLifecycleStarterService implements ApplicationListener<ContextRefreshedEvent> {
    private final NodeEventBus nodeEventBus;
    private final LifecycleService lifecycleService;

    /**
     * Optionally, an application can start up background threads and instantiate and manage Runnables from within an
     * implementation of the ApplicationListener<ContextRefreshedEvent> interface.
     * See the javadocs for the org.springframework.context.ApplicationListener interface.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) event.getApplicationContext();
        afterStartup(applicationContext);
        // The context starts while bootstrap may still be running on its own thread.
        applicationContext.start();
    }

    private void afterStartup(ConfigurableApplicationContext applicationContext) {
        // The subscription is added on every refresh event the listener receives.
        nodeEventBus.subscribe(TerminateEvent.class, new EventSubscriber<TerminateEvent>() {
            @Override
            public void onEvent(TerminateEvent event) {
                log.info("Terminate event; shutting down now!");
                SpringApplication.exit(applicationContext, () -> 0);
            }
        });
        NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        // Uptime is in milliseconds, so 12345 ms prints as "12.345".
        String startUpTime = String.format("%.3f", ((double) ManagementFactory.getRuntimeMXBean().getUptime()) / 1000);
        log.info("{} ({}) service initialization completed in {} seconds. Listening on port: {}\n",
                "Mission Control",
                ServiceType.MISSION_CONTROL.getServiceIdPrefix(),
                startUpTime, nodeProperties.getValue("mc.port"));
        bootstrap(applicationContext);
    }

    private void bootstrap(ConfigurableApplicationContext applicationContext) {
        // Bootstrap runs off the event thread so context refresh is not blocked. Each refresh
        // event makes a new executor, whose thread ends once bootstrap is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // JpdsChanged is submitted only after the Membership, and neither is sent if
                // bootstrap throws.
                Membership firstMembership = lifecycleService.bootstrap();
                nodeEventBus.submit(firstMembership);
                nodeEventBus.submit(JpdsChanged.INSTANCE);
            } catch (Exception e) {
                log.error("Fatal error during bootstrap: {}. ", e.getMessage(), e);
                // A failed bootstrap also exits with code 0.
                SpringApplication.exit(applicationContext, () -> 0);
            }
        });
        // shutdown lets the queued bootstrap task finish and accepts no new tasks.
        executor.shutdown();
    }
}
