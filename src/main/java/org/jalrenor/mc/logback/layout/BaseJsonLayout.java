/*
 * Base for JSON Logback layouts: each subclass builds an entry object in doLayout and passes it to
 * serialize, which renders it through the shared JsonUtils instance.
 */
package org.jalrenor.mc.logback.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;

@Slf4j
public abstract class BaseJsonLayout extends LayoutBase<ILoggingEvent> {
    public String serialize(Object data) {
        log.trace("Converting log data to string");
        String finalLog = JsonUtils.getInstance().valueToString(data);
        log.trace("Finished log data to string");
        // Ends each record with the platform line separator, so consecutive events are written on
        // separate lines.
        return finalLog + CoreConstants.LINE_SEPARATOR;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

}
