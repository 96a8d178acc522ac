/*
 * A periodic trigger builder that always switches the built trigger to fixed-rate mode.
 */
package org.jalrenor.mc.service.scheduling;

final class FixedRateExpressionTriggerBuilder extends PeriodicDelayExpressionTriggerBuilder {

  FixedRateExpressionTriggerBuilder(String periodicExpression) {
    super(periodicExpression, true);
  }
}
