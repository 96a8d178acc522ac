package org.jalrenor.mc.clients.rest;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Value;

/**
 * One HTTP call: where, what, how to read the answer, and whom to tell. A call without a proxy provider goes
 * out directly unless the executor adds one.
 */
@Value
@Builder(toBuilder = true)
public class RestCall<T> {

    /**
     * Only these four methods can be sent.
     */
    public enum Method { GET, POST, PUT, DELETE }

    Method httpMethod;
    RestUrlResolver restUrlResolver;
    Map<String, String> headers;
    byte[] body;
    String contentType;
    RestCallDeserializer<T> deserializer;
    RestCallback<T> callback;
    /**
     * Null, or a supplier returning empty, means a direct connection.
     */
    Supplier<Optional<Proxy>> proxyProvider;
}
