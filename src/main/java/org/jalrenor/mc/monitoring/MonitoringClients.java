/*
 * Turns a stored JPD's URL and legacy flag into a base URL, then fetches that JPD's monitoring
 * client from the shared JpdClients.
 */
package org.jalrenor.mc.monitoring;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.monitoring.MonitoringClient;

@UtilityClass
public class MonitoringClients {

    /**
     * Throws InvalidJpdBaseUrlException when JpdBaseUrl.create rejects the stored URL, before any
     * client is asked for.
     */
    public static MonitoringClient of(JpdClients jpdClients, MonitoredJpd jpd) throws InvalidJpdBaseUrlException {
        return jpdClients.get(JpdBaseUrl.create(jpd.getUrl(), jpd.isLegacy())).monitoring();
    }
}
