/*
 * Common base letting the scheduling service build any trigger through one call.
 */
package org.jalrenor.mc.service.scheduling;

import org.springframework.scheduling.Trigger;

abstract class TriggerBuilder {
  public abstract Trigger build();
}
