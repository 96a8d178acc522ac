/*
 * Lays out each event as JSON by serializing the entry that ErrorEntryLog.getErrorEntryAppPart
 * builds from it.
 */
package org.jalrenor.mc.logback.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.mc.logback.entry.ErrorEntryLog;

public class ErrorJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(ErrorEntryLog.getErrorEntryAppPart(event));
    }
}
