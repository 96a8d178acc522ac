package org.jalrenor.mc.monitoring;

import lombok.Value;

import org.jalrenor.primitives.JpdId;

/**
 * A registered JPD as the monitors poll it.
 */
@Value
public class MonitoredJpd {
    JpdId jpdId;
    String name;
    String url;
    /**
     * Passed with url to JpdBaseUrl.create when the client is made.
     */
    boolean legacy;
}
