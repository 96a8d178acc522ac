/*
 * Builds a Spring PeriodicTrigger from text of the form period[/initialDelay]. The constructor
 * flag chooses fixed-rate or fixed-delay mode.
 */
package org.jalrenor.mc.service.scheduling;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;

import org.springframework.scheduling.support.PeriodicTrigger;

@AllArgsConstructor
class PeriodicDelayExpressionTriggerBuilder extends TriggerBuilder {

  @NotNull private final String periodicExpression;

  private final boolean fixedRate;

  @Override
  public final PeriodicTrigger build() {
    // Expression format: period[/initialDelay]
    String[] periodAndInitialDelay = periodicExpression.split("/");
    long initialDelay = 0;

    // With no slash the delay stays 0, and with more than one slash it also stays 0. For example,
    // "60000/5000" gives period 60000 and initial delay 5000.
    if (periodAndInitialDelay.length == 2) {
      initialDelay = Long.parseLong(periodAndInitialDelay[1]);
    }

    PeriodicTrigger periodicTrigger = new PeriodicTrigger(Long.parseLong(periodAndInitialDelay[0]));
    periodicTrigger.setInitialDelay(initialDelay);
    periodicTrigger.setFixedRate(fixedRate);
    return periodicTrigger;
  }
}
