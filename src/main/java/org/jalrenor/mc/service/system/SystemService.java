/*
 * Answers the node's readiness and liveness probes from NodeHealthCheckService and node
 * properties. Readiness comes either from the service's health state or from a direct database
 * ping. Liveness fails when readiness was never triggered, or when readiness has failed for longer
 * than a configured number of seconds. Both liveness checks run only when the
 * failOnLongFailingReadiness flag is set.
 */
package org.jalrenor.mc.service.system;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.service.NodeHealthCheckService;
import org.jalrenor.storage.DataSourceHealthException;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class SystemService {
    public static final String READINESS_WAS_NOT_TRIGGERED = "Liveness probe cannot test readiness since readiness was not triggered";

    private final NodeHealthCheckService nodeHealthCheckService;
    private final NodeProperties nodeProperties;

    /**
     * @return true if system is healthy.
     */
    public boolean readiness() {
        return nodeHealthCheckService.isHealthy();
    }

    /**
     * Only DataSourceHealthException maps to false; any other exception from pingDB propagates to
     * the caller.
     */
    public boolean readinessNoCache() {
        try {
            nodeHealthCheckService.pingDB();
        } catch (DataSourceHealthException ex) {
            return false;
        }
        return true;
    }

    /**
     * @return empty if system is healthy or error message if system is considered dead.
     */
    public Optional<String> liveness() {
        // Boolean.parseBoolean returns false for null or any text other than "true" in any case,
        // so a missing flag turns this check off.
        if (!nodeHealthCheckService.isTriggered() &&
                Boolean.parseBoolean(nodeProperties.getValue("mc.probes.liveness.failOnLongFailingReadiness.enabled"))) {
            log.warn(READINESS_WAS_NOT_TRIGGERED);
            return Optional.of(READINESS_WAS_NOT_TRIGGERED);
        }

        if (Boolean.parseBoolean(nodeProperties.getValue("mc.probes.liveness.failOnLongFailingReadiness.enabled"))) {
            if (!nodeHealthCheckService.isHealthy()) {
                long lastSuccessfulPing = nodeHealthCheckService.getLastSuccessfulPing();
                // Read and parsed only when the flag is on and the node is unhealthy; a missing or
                // non-numeric value throws NumberFormatException here.
                long failureDuration = Integer.parseInt(nodeProperties.
                        getValue("mc.probes.liveness.failOnLongFailingReadiness.failureDurationSecs"));
                // A value of zero or below turns the duration check off, so liveness stays healthy
                // however long readiness fails.
                if (failureDuration > 0) {
                    // TimeUnit.convert truncates: last ping at 100000 ms and now 131500 ms gives
                    // 31500 ms, which is 31 s; with a limit of 30 that fails, while 30999 ms (30
                    // s) would pass.
                    if ((TimeUnit.SECONDS.convert((ClockUtils.epochMillis() - lastSuccessfulPing), TimeUnit.MILLISECONDS)) > failureDuration) {
                        return Optional.of(String.format("Liveness failed: readiness state failed for more than %s seconds",
                                failureDuration));
                    }
                }
            }
        }

        return Optional.empty();
    }
}
