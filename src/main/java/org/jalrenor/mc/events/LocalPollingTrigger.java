package org.jalrenor.mc.events;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.primitives.JpdId;

/**
 * Asks the monitor of the given type to poll one JPD now.
 */
@Value
@AllArgsConstructor
public class LocalPollingTrigger {
    String monitorType;
    String jpdId;

    public LocalPollingTrigger(String monitorType, JpdId jpdId) {
        // Keeps the id's string value, so the event holds only strings.
        this(monitorType, jpdId.getValue());
    }
}
