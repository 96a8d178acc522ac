/*
 * Reads one server's self-description with a single GET: no headers, no token and no retry,
 * waiting at most asyncTimeoutMillis. Every failure, whether reaching the server, reading the
 * answer or waiting, surfaces as RestException, except an interrupt.
 */
package org.jalrenor.mc.clients.details;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.util.ObjectMappers;

@RequiredArgsConstructor
public class ServerDetailsClient {
    private final RestExecutor restExecutor;
    private final RestUrlResolver serverDetailsUrl;
    private final long asyncTimeoutMillis;

    /**
     * @throws RestException when the server cannot be reached, answers with an error or not in time
     */
    public ServerDetailsResult serverDetails() {
        // The deserializer reads the body as JSON with no empty-body check.
        try {
            return restExecutor.<ServerDetailsResult>execute(RestCall.<ServerDetailsResult>builder()
                    .httpMethod(RestCall.Method.GET)
                    .restUrlResolver(serverDetailsUrl)
                    .deserializer(response -> ObjectMappers.objectMapper().readValue(response.getBody(), ServerDetailsResult.class))
                    .build()).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A RestException from the executor is passed on unchanged; any other cause, such as a
            // JSON read error in the deserializer, is wrapped.
            if (e.getCause() instanceof RestException) {
                throw (RestException) e.getCause();
            }
            throw new RestException("Unreadable server details", e.getCause());
        } catch (TimeoutException e) {
            // The future is left running; only the wait ends.
            throw new RestException("No server details in time", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before leaving.
            Thread.currentThread().interrupt();
            throw new UnrecoverableClientException(e);
        }
    }
}
