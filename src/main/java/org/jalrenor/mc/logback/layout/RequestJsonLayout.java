/*
 * Lays out each event as JSON by serializing the entry that SaasRequestEntryLog builds from it,
 * through BaseJsonLayout.
 */
package org.jalrenor.mc.logback.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.mc.logback.entry.SaasRequestEntryLog;

public class RequestJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(SaasRequestEntryLog.getSaasRequestEntryLog(event));
    }

}
