/*
 * Lays out each event as a JSON service record built by ServiceEntryLog, then serialized with a
 * trailing line separator.
 */
package org.jalrenor.mc.logback.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.mc.logback.entry.ServiceEntryLog;

public class ServiceJsonLayout extends BaseJsonLayout {
    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(ServiceEntryLog.getServiceEntryAppPart(event));
    }
}
