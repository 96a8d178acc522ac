/*
 * Sends JSON requests to one JPD. Every request is built in send: an Accept header, a bearer token
 * from JpdClients when one is held, a URL from the shared resolver factory, the body serialized by
 * one shared mapper and a deserializer for the answer. The blocking call waits on the executor's
 * future and sends again only after a RestException with status code 0, pausing between attempts;
 * callAsync hands back the future with no waiting and no retry. The accessors give sub-clients
 * that all route through these two methods.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

import org.jalrenor.mc.clients.auth.AuthClient;
import org.jalrenor.mc.clients.federation.FederationClient;
import org.jalrenor.mc.clients.license.LicenseClient;
import org.jalrenor.mc.clients.monitoring.MonitoringClient;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.common.util.ObjectMappers;

/**
 * Calls to one JPD with JSON bodies, carrying the service token this node got at registration. Sub-clients use
 * {@link #call} and {@link #callAsync} with paths relative to the base URL (no leading slash).
 */
public class DefaultJpdClient implements JpdClient {
    /**
     * One mapper for both directions: request bodies are written and answer bodies read with it.
     */
    private static final ObjectMapper MAPPER = ObjectMappers.objectMapper();

    @Getter
    private final JpdBaseUrl baseUrl;
    private final RestExecutor restExecutor;
    protected final JpdClients jpdClients;

    DefaultJpdClient(JpdBaseUrl baseUrl, RestExecutor restExecutor, JpdClients jpdClients) {
        this.baseUrl = baseUrl;
        this.restExecutor = restExecutor;
        this.jpdClients = jpdClients;
    }

    /**
     * Each accessor builds a new sub-client around this instance on every call, so sub-clients
     * share this client's base URL and executor.
     */
    @Override
    public AuthClient auth() {
        return new AuthClient(this);
    }

    @Override
    public FederationClient federation() {
        return new FederationClient(this);
    }

    @Override
    public LicenseClient license() {
        return new LicenseClient(this);
    }

    @Override
    public MonitoringClient monitoring() {
        return new MonitoringClient(this);
    }

    /**
     * Waits at most the async timeout; a server that cannot be reached is tried again as the HA settings say.
     *
     * @param type Void.class when the answer's body does not matter
     */
    public <T> T call(RestCall.Method method, String path, Object jsonBody, Class<T> type) {
        // Public calls always attach the service token when JpdClients holds one.
        return call(method, path, jsonBody, type, true);
    }

    public <T> CompletableFuture<T> callAsync(RestCall.Method method, String path, Object jsonBody, Class<T> type,
                                              RestCallback<T> callback) {
        // The executor's future is returned as is: the async timeout and the retry loop of call do
        // not apply here.
        return send(method, path, jsonBody, type, callback, true);
    }

    <T> T call(RestCall.Method method, String path, Object jsonBody, Class<T> type, boolean withServiceToken) {
        // The flag lets LocalJpdClient.register send without a token: asking JpdClients for the
        // token may itself call register, which would ask again and never end.
        HaConfig haConfig = jpdClients.getHaConfig();
        // At least one attempt even when maxAttempts is zero or negative; with maxAttempts 3 a
        // request is sent up to three times with two pauses of waitSecs between.
        int attempts = Math.max(1, haConfig.getMaxAttempts());
        // The loop only ends by returning the answer or by throwing.
        for (int attempt = 1; ; attempt++) {
            try {
                return send(method, path, jsonBody, type, null, withServiceToken)
                        .get(jpdClients.getTimeouts().getAsyncTimeoutMillis(), TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Only status code 0 is retried; any other RestException, or status 0 on the last
                // attempt, falls through to be thrown now.
                if (cause instanceof RestException && ((RestException) cause).getStatusCode() == 0 && attempt < attempts) {
                    Pause.pause(haConfig.getWaitSecs());
                    continue;
                }
                // Unchecked causes are thrown unwrapped, so callers such as AuthClient can catch
                // RestException directly; checked causes are wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new UnrecoverableClientException(cause);
            } catch (TimeoutException e) {
                // A timeout is not retried, whatever attempts remain.
                throw new RestException("No answer in time from " + baseUrl + "/" + path, e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so code up the stack still sees it.
                Thread.currentThread().interrupt();
                throw new UnrecoverableClientException(e);
            }
        }
    }

    private <T> CompletableFuture<T> send(RestCall.Method method, String path, Object jsonBody, Class<T> type,
                                          RestCallback<T> callback, boolean withServiceToken) {
        // A fresh header map per request.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (withServiceToken) {
            // serviceToken may re-register first when the token is close to expiry; with no token
            // held, no Authorization header is sent.
            jpdClients.serviceToken().ifPresent(token -> headers.put("Authorization", "Bearer " + token));
        }
        RestCall.RestCallBuilder<T> builder = RestCall.<T>builder()
                .httpMethod(method)
                .restUrlResolver(jpdClients.getUrlResolverFactory().create(baseUrl, path))
                .headers(headers)
                .deserializer(response -> type == Void.class || response.getResponseBodyAsStream() == null
                        ? null : MAPPER.readValue(response.getBody(), type))
                .callback(callback);
        // A null body sends neither body nor content type, as for GET and DELETE here.
        if (jsonBody != null) {
            try {
                builder.body(MAPPER.writeValueAsBytes(jsonBody)).contentType("application/json");
            } catch (JsonProcessingException e) {
                // A body that cannot be serialized fails at once in the caller's thread, before
                // anything is sent.
                throw new UnrecoverableClientException(e);
            }
        }
        return restExecutor.execute(builder.build());
    }
}
