/*
 * Logback evaluator that passes events with no throwable, and passes events with a throwable only
 * at WARN or above.
 */
package org.jalrenor.mc.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

public class NoExceptionOrWarnEvaluator extends EventEvaluatorBase<ILoggingEvent> {
    @Override
    public boolean evaluate(ILoggingEvent event) {
        IThrowableProxy throwableProxy = event.getThrowableProxy();
        Throwable throwable = null;
        // Only a ThrowableProxy exposes its Throwable; any other IThrowableProxy leaves it null,
        // so such an event passes.
        if (throwableProxy instanceof ThrowableProxy) {
            throwable = ((ThrowableProxy) throwableProxy).getThrowable();
        }
        return throwable == null || event.getLevel().toInteger() >= Level.WARN.toInt();
    }
}
