/*
 * Lays out each event as JSON by serializing the entry that
 * SaasRequestOutEntryLog.getSaasRequestOutEntryLog builds from it.
 */
package org.jalrenor.mc.logback.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.mc.logback.entry.SaasRequestOutEntryLog;

public class RequestOutJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(SaasRequestOutEntryLog.getSaasRequestOutEntryLog(event));
    }

}
