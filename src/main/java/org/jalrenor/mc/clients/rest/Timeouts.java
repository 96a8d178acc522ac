/*
 * Three timeouts, each built from an amount and a ChronoUnit. The constructor is private, so
 * instances come only from the builder.
 */
package org.jalrenor.mc.clients.rest;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Timeouts {
    /**
     * JdkHttpRestExecutor uses this as the per-request response timeout and connectionTimeout as
     * the client's connect timeout.
     */
    Duration socketTimeout;
    Duration asyncTimeout;
    Duration connectionTimeout;

    /**
     * Throws NullPointerException if asyncTimeout was never set.
     */
    public long getAsyncTimeoutMillis() {
        return asyncTimeout.toMillis();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Duration socketTimeout;
        private Duration asyncTimeout;
        private Duration connectionTimeout;

        public Builder socketTimeout(int amount, ChronoUnit unit) {
            // Duration.of rejects units with an estimated length, such as MONTHS, by throwing
            // UnsupportedTemporalTypeException.
            socketTimeout = Duration.of(amount, unit);
            return this;
        }

        public Builder asyncTimeout(int amount, ChronoUnit unit) {
            asyncTimeout = Duration.of(amount, unit);
            return this;
        }

        public Builder connectionTimeout(int amount, ChronoUnit unit) {
            connectionTimeout = Duration.of(amount, unit);
            return this;
        }

        /**
         * Unset values stay null, because build checks nothing.
         */
        public Timeouts build() {
            return new Timeouts(socketTimeout, asyncTimeout, connectionTimeout);
        }
    }
}
