/*
 * Builds callbacks. delegateError drops successful results and hands every RestException to the
 * consumer, on whichever thread reports it.
 */
package org.jalrenor.mc.clients.rest;

import java.util.function.Consumer;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RestCallbacks {

    public static <T> RestCallback<T> delegateError(Consumer<RestException> errorConsumer) {
        return new RestCallback<>() {
            @Override
            public void onSuccess(T result) {
            }

            @Override
            public void onError(RestException error) {
                errorConsumer.accept(error);
            }
        };
    }
}
