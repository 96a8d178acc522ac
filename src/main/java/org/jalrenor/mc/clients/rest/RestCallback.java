/*
 * Hears a call's value or its RestException before the executor completes the future.
 */
package org.jalrenor.mc.clients.rest;

public interface RestCallback<T> {
    void onSuccess(T result);

    void onError(RestException error);
}
