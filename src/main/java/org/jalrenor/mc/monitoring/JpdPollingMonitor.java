/*
 * Runs every cycle on one daemon thread from a single-thread scheduler that start creates and stop
 * discards. Each cycle lists the JPDs and drops the status of JPDs that are no longer listed. It
 * then calls the poller for each JPD, records a per-JPD status and schedules the next cycle
 * itself. Node-bus events are queued onto the same thread, so polls never run in parallel.
 * toDebugStatus may read the volatile fields and the status map from any thread. After stop, start
 * creates a fresh executor.
 */
package org.jalrenor.mc.monitoring;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.LocalPollingTrigger;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.primitives.JpdId;

/**
 * Polls every JPD the supplier gives, one after the other on the monitor's own thread, then waits
 * the polling interval. JpdsChanged polls all JPDs at once; a LocalPollingTrigger of this
 * monitor's type polls the one JPD it names.
 */
@Slf4j
public class JpdPollingMonitor implements LocalMonitor {

    /**
     * Any Exception thrown here is caught per JPD and recorded as that JPD's failure, so the
     * remaining JPDs in the cycle are still polled.
     */
    @FunctionalInterface
    public interface JpdPoller {

        void poll(MonitoredJpd jpd) throws Exception;
    }

    /**
     * After shutdownNow interrupts the thread, stop waits up to this many seconds for the running
     * task to end.
     */
    private static final long STOP_TIMEOUT_SECS = 10;

    private final String monitorName;
    private final String monitorType;
    /**
     * Read anew before each cycle is scheduled, so a changed interval applies from the next cycle.
     */
    private final LongSupplier pollingMillis;
    /**
     * Asked again on every cycle and on every single-JPD trigger, so the JPD list can change
     * between polls.
     */
    private final Supplier<List<MonitoredJpd>> jpds;
    private final JpdPoller poller;
    /**
     * Concurrent because the monitor thread writes it while toDebugStatus iterates it from other
     * threads.
     */
    private final Map<JpdId, JpdPollStatus> statuses = new ConcurrentHashMap<>();

    /**
     * Null while stopped. Readers copy it into a local first, so a concurrent stop cannot set it
     * to null between their check and their use.
     */
    private volatile ScheduledExecutorService executor;
    /**
     * Only read and written on the monitor thread, by scheduleNext and the JpdsChanged task, so it
     * needs no volatile.
     */
    private ScheduledFuture<?> nextPoll;
    /**
     * Stays 0 until an interval has been read successfully; scheduleNext treats 0 as having no
     * usable interval.
     */
    private volatile long lastPollingMillis;
    private volatile Instant lastCycle;
    private volatile String lastCycleError;

    public JpdPollingMonitor(String monitorName, String monitorType, LongSupplier pollingMillis,
                             Supplier<List<MonitoredJpd>> jpds, JpdPoller poller, NodeEventBus nodeEventBus) {
        this.monitorName = monitorName;
        this.monitorType = monitorType;
        this.pollingMillis = pollingMillis;
        this.jpds = jpds;
        this.poller = poller;
        nodeEventBus.subscribe(JpdsChanged.class, new EventSubscriber<JpdsChanged>() {
            @Override
            public void onEvent(JpdsChanged event) {
                submit(() -> {
                    // Null before the first cycle has scheduled anything.
                    if (nextPoll != null) {
                        // Removes the pending cycle so that the immediate pollAll, which schedules
                        // its own successor, does not leave two cycles scheduled. The scheduled
                        // cycle cannot be running now, since it shares this single thread, so no
                        // interrupt is needed.
                        nextPoll.cancel(false);
                    }
                    pollAll();
                });
            }
        });
        nodeEventBus.subscribe(LocalPollingTrigger.class, new EventSubscriber<LocalPollingTrigger>() {
            @Override
            public void onEvent(LocalPollingTrigger event) {
                // Triggers for other monitor types are ignored, and so is a JPD id that does not
                // parse.
                if (monitorType.equals(event.getMonitorType())) {
                    JpdId.parse(event.getJpdId()).ifPresent(jpdId -> submit(() -> pollOne(jpdId)));
                }
            }
        });
    }

    @Override
    public String getMonitorName() {
        return monitorName;
    }

    @Override
    public synchronized void start() {
        // A second start while running is a no-op. start and stop are synchronized against each
        // other.
        if (executor != null) {
            return;
        }
        // The thread is a daemon, so it does not keep the JVM alive. It is named
        // monitor-<monitorName>.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "monitor-" + monitorName);
            thread.setDaemon(true);
            return thread;
        });
        log.info("Starting monitor {}", monitorName);
        // The first cycle runs at once; every later one is scheduled by the cycle before it.
        executor.execute(this::pollAll);
    }

    @Override
    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        log.info("Stopping monitor {}", monitorName);
        ScheduledExecutorService stopping = executor;
        // Cleared before the shutdown, so that submit and scheduleNext already see the monitor as
        // stopped.
        executor = null;
        // Interrupts the running task and drops queued work, including the pending next cycle.
        stopping.shutdownNow();
        try {
            // stop returns after at most 10 seconds, whether or not the running task has ended.
            stopping.awaitTermination(STOP_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isRunning() {
        return executor != null;
    }

    private void submit(Runnable task) {
        ScheduledExecutorService current = executor;
        if (current == null) {
            log.debug("Monitor {} is not running; event ignored", monitorName);
            return;
        }
        try {
            // A RejectedExecutionException is thrown if stop shut the executor down after it was
            // read above. The event is then dropped.
            current.execute(task);
        } catch (RuntimeException e) {
            log.debug("Monitor {} is stopping; event ignored", monitorName);
        }
    }

    private void pollAll() {
        try {
            List<MonitoredJpd> current = jpds.get();
            // Example: statuses are kept for JPD-1 and JPD-2, and the list now holds JPD-2 and
            // JPD-3. JPD-1's status is removed, and JPD-3 gets one when it is polled.
            statuses.keySet().retainAll(current.stream().map(MonitoredJpd::getJpdId).toList());
            current.forEach(this::poll);
            // Per-JPD failures never reach here because poll catches them. This field therefore
            // only reports whether listing the JPDs failed.
            lastCycleError = null;
        } catch (RuntimeException e) {
            lastCycleError = e.toString();
            log.warn("Monitor {} could not list the JPDs to poll: {}", monitorName, e.getMessage(), e);
        } finally {
            // Runs even when listing fails, so one failed listing does not end the polling.
            lastCycle = Instant.now();
            scheduleNext();
        }
    }

    private void scheduleNext() {
        ScheduledExecutorService current = executor;
        // An interrupt here means shutdownNow is stopping the thread, so no further cycle is
        // scheduled.
        if (current == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            // The interval is at least 1 ms; for example, 0 or -5 becomes 1.
            lastPollingMillis = Math.max(1, pollingMillis.getAsLong());
        } catch (RuntimeException e) {
            log.error("Monitor {} has no valid polling interval: {}", monitorName, e.getMessage());
            // If the interval cannot be read, the previous interval is kept. If none was ever
            // read, no cycle is scheduled. Polling then resumes only with a JpdsChanged event or a
            // restart.
            if (lastPollingMillis == 0) {
                return;
            }
        }
        try {
            // Can throw a RejectedExecutionException when stop has just shut the executor down.
            nextPoll = current.schedule(this::pollAll, lastPollingMillis, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            log.debug("Monitor {} is stopping; no next poll", monitorName);
        }
    }

    private void pollOne(JpdId jpdId) {
        try {
            // Only a JPD that the supplier currently lists is polled. A single-JPD poll neither
            // schedules a cycle nor changes lastCycle.
            Optional<MonitoredJpd> jpd = jpds.get().stream().filter(j -> j.getJpdId().equals(jpdId)).findFirst();
            if (jpd.isPresent()) {
                poll(jpd.get());
            } else {
                log.debug("Monitor {} does not poll {}", monitorName, jpdId);
            }
        } catch (RuntimeException e) {
            log.warn("Monitor {} could not poll {}: {}", monitorName, jpdId, e.getMessage(), e);
        }
    }

    private void poll(MonitoredJpd jpd) {
        JpdPollStatus status = statuses.computeIfAbsent(jpd.getJpdId(), id -> new JpdPollStatus());
        // Set before the call, so while a poll hangs, last_poll is newer than both last_success
        // and last_failure.
        status.lastPoll = Instant.now();
        try {
            poller.poll(jpd);
            status.lastSuccess = Instant.now();
            // lastFailure is kept, so after a recovery it still shows when the last failure
            // happened.
            status.lastError = null;
        } catch (Exception e) {
            status.lastFailure = Instant.now();
            status.lastError = e.toString();
            log.debug("Monitor {} failed to poll {}: {}", monitorName, jpd.getJpdId(), e.getMessage(), e);
        }
    }

    @Override
    public Object toDebugStatus() {
        // Built fresh on each call without a lock, so its values may come from different cycles.
        // Insertion order fixes the key order of the output.
        Map<String, Object> debug = new LinkedHashMap<>();
        debug.put("monitor", monitorName);
        debug.put("type", monitorType);
        debug.put("running", isRunning());
        debug.put("polling_millis", lastPollingMillis);
        debug.put("last_cycle", lastCycle == null ? null : lastCycle.toString());
        debug.put("last_cycle_error", lastCycleError);
        List<Map<String, Object>> jpdStatuses = new ArrayList<>();
        statuses.forEach((jpdId, status) -> {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("jpd_id", jpdId.getValue());
            s.put("last_poll", text(status.lastPoll));
            s.put("last_success", text(status.lastSuccess));
            s.put("last_failure", text(status.lastFailure));
            s.put("last_error", status.lastError);
            jpdStatuses.add(s);
        });
        debug.put("jpds", jpdStatuses);
        return debug;
    }

    private static String text(Instant instant) {
        return instant == null ? null : instant.toString();
    }

    /**
     * The fields are volatile because the monitor thread writes them while toDebugStatus reads
     * them elsewhere.
     */
    private static final class JpdPollStatus {
        volatile Instant lastPoll;
        volatile Instant lastSuccess;
        volatile Instant lastFailure;
        volatile String lastError;
    }
}
