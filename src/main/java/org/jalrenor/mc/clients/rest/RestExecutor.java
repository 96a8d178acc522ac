package org.jalrenor.mc.clients.rest;

import java.util.concurrent.CompletableFuture;

/**
 * Returns at once; the call itself runs asynchronously.
 */
public interface RestExecutor {

    /**
     * The future completes with the deserialized answer, or exceptionally with a {@link RestException} when the
     * call fails, or with what the deserializer threw. The call's callback hears the same outcome.
     */
    <T> CompletableFuture<T> execute(RestCall<? super T> restCall);
}
