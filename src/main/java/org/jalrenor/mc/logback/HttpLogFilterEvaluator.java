/*
 * Logback evaluator that lets an event through when the host-pattern property or the MDC remote
 * host is missing, and otherwise only when the host occurs in the pattern.
 */
package org.jalrenor.mc.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

import java.util.Map;

import org.slf4j.MDC;

public class HttpLogFilterEvaluator extends EventEvaluatorBase<ILoggingEvent> {

    private static final String REMOTE_HOST_PATTERN_PROPERTY = "jf.mc.logging.http.pattern.remoteHost";

    @Override
    public boolean evaluate(ILoggingEvent event) {
        Map<String, String> properties = super.context.getCopyOfPropertyMap();
        String pattern = properties.get(REMOTE_HOST_PATTERN_PROPERTY);
        String remoteHost = MDC.get("req.remoteHost");
        if (pattern == null || remoteHost == null) {
            return true;
        }

        return pattern.contains(remoteHost);
    }
}
