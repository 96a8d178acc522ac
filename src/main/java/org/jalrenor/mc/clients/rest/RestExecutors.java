/*
 * Factories for RestExecutor. The two async variants build a JdkHttpRestExecutor and differ only
 * in whether every request carries the service id header. adapting wraps any executor so that each
 * call is rewritten before it runs.
 */
package org.jalrenor.mc.clients.rest;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.mc.service.McSystemService;
import org.jalrenor.primitives.ServiceId;

@UtilityClass
public class RestExecutors {

    /**
     * Calls carry this service's id in a header.
     */
    public static RestExecutor async(String userAgent, Timeouts timeouts, ServiceId serviceId, boolean logAsyncInternals,
                                     Tracer tracer, ErrorMessageDeserializer errorMessageDeserializer,
                                     NodeProperties nodeProperties) {
        // The header value is the id's formatted string. Because it is an extra header, a call's
        // own header of the same name replaces it.
        return new JdkHttpRestExecutor(userAgent, Map.of(McSystemService.SERVICE_ID_HEADER, serviceId.getFormattedString()),
                timeouts, logAsyncInternals, errorMessageDeserializer);
    }

    public static RestExecutor asyncWithoutExtraHeaders(String userAgent, Timeouts timeouts, boolean logAsyncInternals,
                                                        Tracer tracer, ErrorMessageDeserializer errorMessageDeserializer,
                                                        NodeProperties nodeProperties) {
        // With no extra headers, only User-Agent and any Content-Type are added beside the call's
        // own headers.
        return new JdkHttpRestExecutor(userAgent, Map.of(), timeouts, logAsyncInternals, errorMessageDeserializer);
    }

    /**
     * Every call is changed by the adapter before the delegate runs it.
     */
    public static RestExecutor adapting(RestExecutor delegate, Function<RestCall<?>, RestCall<?>> adapter) {
        // The unchecked cast trusts the adapter to keep the answer type. An adapter that only
        // changes fields through toBuilder, such as adding a proxy provider, keeps it.
        return new RestExecutor() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> CompletableFuture<T> execute(RestCall<? super T> restCall) {
                // The delegate sees only the adapted call, so its callback and deserializer are
                // the ones the adapter returned.
                return delegate.execute((RestCall<? super T>) adapter.apply(restCall));
            }
        };
    }
}
