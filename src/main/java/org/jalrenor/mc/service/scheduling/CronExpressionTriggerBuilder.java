/*
 * Wraps a cron expression in a Spring CronTrigger. The expression is parsed only when build is
 * called, so bad syntax fails there.
 */
package org.jalrenor.mc.service.scheduling;

import lombok.AllArgsConstructor;

import org.springframework.scheduling.support.CronTrigger;

@AllArgsConstructor
final class CronExpressionTriggerBuilder extends TriggerBuilder {

  private final String cronExpression;

  @Override
  public final CronTrigger build() {
    return new CronTrigger(cronExpression);
  }
}
