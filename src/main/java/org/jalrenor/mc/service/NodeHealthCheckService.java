/*
 * Periodically pings the database and keeps the latest readiness result for other threads to read.
 * getScheduledJobs gives the scheduler one job, built from the configured interval, that runs
 * pingDB. pingDB runs healthCheck on a private single worker thread and waits only a bounded time
 * for it. Each outcome updates shared atomic state through handleSuccess or handleFailure, which
 * the getters expose.
 */
package org.jalrenor.mc.service;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.service.scheduling.SchedulingService;
import org.jalrenor.storage.DataSourceHealthException;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NodeHealthCheckService extends SchedulingService {

    private static final String HEALTHCHECK_INTERVAL = "mc.healthCheck.intervalSecs";
    /**
     * Seconds pingDB waits for healthCheck before the ping counts as failed.
     */
    public static final long PING_TIMEOUT = 5L;
    private static final String FAILURE_MESSAGE_FORMAT = "Readiness database ping test failed with the following error: {0}";
    private static final long INITIAL_DELAY = 10000L;
    private static final int DB_CONN_TIMEOUT = 1;
    private final ExecutorService executorService;
    private final NodeProperties nodeProperties;
    private final DataSource dataSource;
    private final Clock clock;
    private final AtomicBoolean healthy = new AtomicBoolean(false);
    /**
     * Turns true after the first ping ends either way, so callers can tell "not yet checked" from
     * "checked and unhealthy".
     */
    private final AtomicBoolean triggered = new AtomicBoolean(false);
    /**
     * Clock millis of the last successful ping; stays 0 until one succeeds.
     */
    private final AtomicLong lastSuccessfulPing = new AtomicLong(0);

    public NodeHealthCheckService(TaskScheduler taskScheduler, DataSource dataSource, Clock clock) {
        super(taskScheduler);
        this.dataSource = dataSource;
        this.clock = clock;
        this.executorService = Executors.newSingleThreadExecutor();
        // Node properties are read once here; the interval is parsed from them whenever
        // getScheduledJobs runs.
        this.nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
    }

    /**
     * Values below 3 are raised to 3, e.g. 1 gives "fixedRate:3000/10000"; a missing or
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    private static String getHealthInterval(NodeProperties nodeProperties) {
        int intervalSecs = Integer.parseInt(nodeProperties.getValue(HEALTHCHECK_INTERVAL));
        if (intervalSecs < 3) {
            log.warn("mc.healthCheck.intervalSecs property is invalid. Replacing to minimum value of: 3");
        }
        intervalSecs = Math.max(intervalSecs, 3); // prevent from accidentally setting it to a very low value
        return intervalToFixedRate(intervalSecs);
    }

    /**
     * The period comes first in millis and INITIAL_DELAY last, e.g. 30 gives
     * "fixedRate:30000/10000".
     */
    public static String intervalToFixedRate(long intervalSecs) {
        return "fixedRate:" + TimeUnit.SECONDS.toMillis(intervalSecs) + "/" + INITIAL_DELAY;
    }

    @Override
    protected Collection<ScheduledJob> getScheduledJobs() {
        return Collections.singletonList(ScheduledJob.builder()
                .scheduleExpression(getHealthInterval(nodeProperties))
                .runnable(this::pingDB)
                .build());
    }

    public void pingDB() {
        // Running the check on the worker lets the wait be bounded; a timed-out check is not
        // cancelled, so later pings queue behind it.
        Future<Boolean> future = executorService.submit(this::healthCheck);
        try {
            Boolean healthcheck = future.get(PING_TIMEOUT, TimeUnit.SECONDS);
            // A finished check that returned false marks failure and throws, using the timeout
            // wording.
            if (healthcheck != null && !healthcheck) {
                handleFailure(MessageFormat.format(FAILURE_MESSAGE_FORMAT, "ping DB timeout exceeded"));
                throw new DataSourceHealthException(MessageFormat.format(FAILURE_MESSAGE_FORMAT, "ping DB timeout exceeded"));
            }
            handleSuccess();
        } catch (ExecutionException | TimeoutException e) {
            String message = MessageFormat.format(FAILURE_MESSAGE_FORMAT, "pinging DB failed");
            handleFailure(message);
            throw new DataSourceHealthException(message, e);
        } catch (InterruptedException e) {
            handleFailure(MessageFormat.format(FAILURE_MESSAGE_FORMAT, e.getMessage()));
            Thread.currentThread().interrupt();
        }
    }

    private void handleFailure(String message) {
        triggered.set(true);
        healthy.set(false);
        log.warn(message);
    }

    private void handleSuccess() {
        log.debug("Readiness database ping success");
        // The timestamp is written before the flags, so a reader seeing healthy after a success
        // finds it set.
        lastSuccessfulPing.set(clock.millis());
        triggered.set(true);
        healthy.set(true);
    }

    public boolean isHealthy() {
        return healthy.get();
    }

    public boolean isTriggered() {
        return triggered.get();
    }

    /**
     * The connection is closed by try-with-resources; an SQLException yields false instead of
     * throwing.
     */
    public boolean healthCheck() {
        try (Connection connection = dataSource.getConnection()) {
            return connection.isValid(DB_CONN_TIMEOUT);
        } catch (SQLException e) {
            log.debug("Failed getting connection to DB", e);
            return false;
        }
    }

    public long getLastSuccessfulPing() {
        return lastSuccessfulPing.get();
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts a running check and drops queued ones.
        executorService.shutdownNow();
    }
}
