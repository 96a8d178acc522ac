/*
 * Base for services that run jobs on a Spring TaskScheduler, tied to the Spring lifecycle.
 * Auto-startup is off, so start must be triggered explicitly. On start, the service marks itself
 * running, asks the subclass for its jobs and schedules each one. Each job uses a trigger chosen
 * by the type prefix of its "type:expression" string. stop only clears the running flag; the
 * optional callback runs straight after.
 */
package org.jalrenor.mc.service.scheduling;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
@RequiredArgsConstructor
public abstract class SchedulingService implements SmartLifecycle {

  private final TaskScheduler taskScheduler;

  private boolean running = false;

  @Override
  public void start() {
    running = true;
    Collection<ScheduledJob> scheduledJobs = getScheduledJobs();
    scheduledJobs.forEach(this::scheduleJob);
  }

  @Override
  public final void stop() {
    running = false;
  }

  @Override
  public final void stop(Runnable callback) {
    this.stop();
    if (callback != null) {
      callback.run();
    }
  }

  @Override
  public final boolean isRunning() {
    return running;
  }

  @Override
  public final boolean isAutoStartup() {
    return false;
  }

  @Override
  public final int getPhase() {
    return 0;
  }

  protected abstract Collection<ScheduledJob> getScheduledJobs();

  private void scheduleJob(ScheduledJob job) {
    // A null expression throws here, outside the try, so it is not rewrapped.
    String scheduleExpression = Objects.requireNonNull(job.scheduleExpression);
    log.info("Scheduling service {} ({})", this.getClass().getSimpleName(), scheduleExpression);
    // Expression format: type:expression
    String[] parts = scheduleExpression.split(":");
    try {
      taskScheduler.schedule(() -> {
        log.debug("Running scheduled service {}", this.getClass().getSimpleName());
        job.runnable.run();
      }, createTriggerBuilder(parts[0], parts[1]).build());
    } catch (Exception e) {
      throw new IllegalArgumentException(MessageFormat.format("Wrong value ''{0}'' for property name ''{1}''",
          scheduleExpression, job.scheduleExpression), e);
    }
  }

  /**
   * Only the exact, case-sensitive types "cron" and "fixedRate" are accepted.
   */
  private TriggerBuilder createTriggerBuilder(String type, String expression) {
    if ("cron".equals(type)) {
      return new CronExpressionTriggerBuilder(expression);
    } else if ("fixedRate".equals(type)) {
      return new FixedRateExpressionTriggerBuilder(expression);
    } else {
      throw new IllegalArgumentException(MessageFormat.format("Invalid trigger type ''{0}''", type));
    }
  }

  /**
   * Pairs a schedule string with the work it triggers; subclasses build these for
   * getScheduledJobs.
   */
  @Data
  @Builder
  protected static class ScheduledJob {
    private final String scheduleExpression;
    private final Runnable runnable;
  }
}
