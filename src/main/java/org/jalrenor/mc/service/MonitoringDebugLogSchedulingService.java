/*
 * Periodically writes each local monitor's debug status as JSON to a debug log. The bean exists
 * only outside the test profile and only when mc.runMode.monitoringDebugLogs.enabled is "true". It
 * hands a single job to the SchedulingService base class, which receives the TaskScheduler, and
 * the job's schedule comes from a node-property expression.
 */
package org.jalrenor.mc.service;

import java.util.Collection;
import java.util.List;

import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.monitoring.LocalMonitor;
import org.jalrenor.mc.service.scheduling.SchedulingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
@Profile("!test")
@ConditionalOnProperty(value = "mc.runMode.monitoringDebugLogs.enabled", havingValue = "true")
public class MonitoringDebugLogSchedulingService extends SchedulingService {
    private final NodeProperties nodeProperties;
    private final List<LocalMonitor> monitors;

    public MonitoringDebugLogSchedulingService(TaskScheduler taskScheduler, NodeProperties nodeProperties,
                                               List<LocalMonitor> monitors) {
        super(taskScheduler);
        this.nodeProperties = nodeProperties;
        this.monitors = monitors;
    }

    @Override
    protected Collection<ScheduledJob> getScheduledJobs() {
        // The schedule string is read from node properties when the base class asks for jobs. Its
        // format is whatever SchedulingService accepts.
        return List.of(
                ScheduledJob.builder()
                        .scheduleExpression(nodeProperties.getValue("mc.runMode.monitoringDebugLogs.schedule"))
                        .runnable(this::run)
                        .build()
        );
    }

    private void run() {
        monitors.forEach(m -> {
            var logger = getLogger(m);
            // Checking the level first skips serialization entirely for monitors whose logger is
            // not at debug level.
            if (logger.isDebugEnabled()) {
                try {
                    var debugJson = ObjectMappers.objectMapper().writeValueAsString(m.toDebugStatus());
                    logger.debug("Monitoring debug {}: {}", m.getMonitorName(), debugJson);
                } catch (Exception e) {
                    // Because the exception is the last argument after one placeholder, SLF4J logs
                    // it as a stack trace instead of formatting it into the message.
                    logger.warn("Monitoring debug {} failed", m.getMonitorName(), e);
                }
            }
        });
    }

    private Logger getLogger(LocalMonitor monitor) {
        // Each monitor gets its own logger under org.jalrenor.mc.monitoring.debug, so debug output
        // can be switched on per monitor name.
        return LoggerFactory.getLogger("org.jalrenor.mc.monitoring.debug." + monitor.getMonitorName());
    }
}
