/*
 * Turns each RestCall into a JDK HttpRequest, sends it asynchronously and completes the returned
 * future from the response handler. The URL and the request are built on the caller's thread, and
 * a bad URL fails the future before anything is sent. Once the exchange finishes, the status is
 * checked, the body is deserialized and the call's callback hears the outcome before the future
 * completes. HttpClients are cached per Optional<Proxy> in a concurrent map, so calls with equal
 * proxy settings share one client.
 */
package org.jalrenor.mc.clients.rest;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs calls on the JDK HTTP client; one client per proxy setting.
 */
@Slf4j
@RequiredArgsConstructor
class JdkHttpRestExecutor implements RestExecutor {
    private final String userAgent;
    /**
     * Added to every request before the call's own headers, which replace them when a name
     * clashes.
     */
    private final Map<String, String> extraHeaders;
    private final Timeouts timeouts;
    /**
     * When set, each send and each answer or failure is logged at info level.
     */
    private final boolean logAsyncInternals;
    private final ErrorMessageDeserializer errorMessageDeserializer;
    /**
     * Works as a cache key because Proxy has value equality; the empty Optional stands for direct
     * connections.
     */
    private final Map<Optional<Proxy>, HttpClient> clients = new ConcurrentHashMap<>();

    @Override
    public <T> CompletableFuture<T> execute(RestCall<? super T> restCall) {
        CompletableFuture<T> result = new CompletableFuture<>();
        URI uri;
        HttpRequest request;
        try {
            // resolve may throw IOException, toURI may throw URISyntaxException, and the request
            // builder may throw IllegalArgumentException for a bad scheme or header. All three end
            // as a RestException with status 0.
            uri = restCall.getRestUrlResolver().resolve().toURI();
            request = toRequest(restCall, uri);
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // The callback is told too, and the future goes back already failed; nothing is sent.
            fail(restCall, result, new RestException("Invalid request URL: " + e.getMessage(), e));
            return result;
        }
        // Without a provider the call goes out directly. A provider is asked on every call, so its
        // answer may differ between calls and pick another cached client.
        Optional<Proxy> proxy = restCall.getProxyProvider() == null ? Optional.empty() : restCall.getProxyProvider().get();
        if (logAsyncInternals) {
            log.info("Sending {} {}", request.method(), uri);
        }
        // The result is returned at once; the handler below completes it when the exchange ends.
        client(proxy).sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, failure) -> {
            if (logAsyncInternals) {
                log.info("Answer to {} {}: {}", request.method(), uri, failure == null ? response.statusCode() : failure);
            }
            // Connection, timeout and I/O failures carry status 0, and their message names the URI
            // and the cause.
            if (failure != null) {
                fail(restCall, result, new RestException(MessageFormat.format("Call to {0} failed: {1}", uri, failure), failure));
                return;
            }
            RestCallResponse restCallResponse = new RestCallResponse(response.statusCode(), response.headers().map(), response.body());
            // Integer division accepts 200 to 299: 204 / 100 = 2 succeeds, 304 / 100 = 3 fails.
            // Redirects the client followed never reach this check.
            if (response.statusCode() / 100 != 2) {
                // The call's own deserializer is not used for error answers; the configured
                // errorMessageDeserializer builds the message instead.
                fail(restCall, result, new RestException(response.statusCode(), errorMessageDeserializer.deserialize(restCallResponse)));
                return;
            }
            T value;
            try {
                value = deserialize(restCall, restCallResponse);
            } catch (IOException e) {
                result.completeExceptionally(new UnrecoverableClientException("Unreadable answer from " + uri, e));
                return;
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
                return;
            }
            // A throwing onSuccess is only logged, so the future still completes with the value.
            if (restCall.getCallback() != null) {
                try {
                    restCall.getCallback().onSuccess(value);
                } catch (RuntimeException e) {
                    log.error("Callback of {} {} failed", request.method(), uri, e);
                }
            }
            result.complete(value);
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T deserialize(RestCall<? super T> restCall, RestCallResponse response) throws IOException {
        // A call without a deserializer completes with null. The cast is unchecked because the
        // deserializer is typed for a supertype of T.
        return restCall.getDeserializer() == null ? null : (T) restCall.getDeserializer().deserialize(response);
    }

    /**
     * onError runs before the future fails, so a thread blocked on join resumes only after onError
     * returns. If onError throws, the exception is logged and the future still fails.
     */
    private <T> void fail(RestCall<? super T> restCall, CompletableFuture<T> result, RestException error) {
        if (restCall.getCallback() != null) {
            try {
                restCall.getCallback().onError(error);
            } catch (RuntimeException e) {
                log.error("Error callback failed", e);
            }
        }
        result.completeExceptionally(error);
    }

    /**
     * User-Agent and the extra headers are added with header(). The call's headers then use
     * setHeader, which replaces earlier values of the same name, so a call can override them.
     */
    private HttpRequest toRequest(RestCall<?> restCall, URI uri) {
        HttpRequest.BodyPublisher body = restCall.getBody() == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(restCall.getBody());
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .timeout(timeouts.getSocketTimeout())
                .method(restCall.getHttpMethod().name(), body)
                .header("User-Agent", userAgent);
        extraHeaders.forEach(builder::header);
        if (restCall.getContentType() != null) {
            builder.header("Content-Type", restCall.getContentType());
        }
        if (restCall.getHeaders() != null) {
            restCall.getHeaders().forEach(builder::setHeader);
        }
        return builder.build();
    }

    /**
     * computeIfAbsent builds at most one client per proxy value and reuses it for later calls.
     */
    private HttpClient client(Optional<Proxy> proxy) {
        return clients.computeIfAbsent(proxy, p -> {
            HttpClient.Builder builder = HttpClient.newBuilder()
                    .connectTimeout(timeouts.getConnectionTimeout())
                    .followRedirects(HttpClient.Redirect.NORMAL);
            p.ifPresent(proxyConfig -> {
                // InetSocketAddress resolves the host when it is built, so resolution happens once
                // per cached client.
                builder.proxy(ProxySelector.of(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort())));
                if (proxyConfig.getUsername() != null) {
                    builder.authenticator(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Only proxy challenges get credentials; server authentication has to
                            // come from the call's headers.
                            if (getRequestorType() != RequestorType.PROXY) {
                                return null;
                            }
                            // A null password is sent as an empty one.
                            String password = proxyConfig.getPassword() == null ? "" : proxyConfig.getPassword();
                            return new PasswordAuthentication(proxyConfig.getUsername(), password.toCharArray());
                        }
                    });
                }
            });
            return builder.build();
        });
    }
}
