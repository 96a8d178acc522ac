/*
 * Sends blocking PUT and DELETE calls to one JPD base URL through a RestExecutor, with the header
 * built from Credentials. register and unregister share the configured registration path, and the
 * allotment reset uses a fixed path. Every call goes through call(), which joins the URL, encodes
 * any JSON body, waits for the answer and maps failures to RestException.
 */
package org.jalrenor.mc.clients.registration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;

/**
 * Registers this service with a JPD or legacy service, removes that registration and resets the
 * project allotment. Calls block until answered; a failure raises RestException.
 */
@RequiredArgsConstructor
public class RegistrationClient {

    /**
     * One default mapper is shared by all calls; the only thing it writes is the small register
     * map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RestExecutor restExecutor;
    private final JpdBaseUrl baseUrl;
    private final Credentials credentials;
    private final String registrationPath;

    /**
     * The body carries exactly the keys name and saas, for example {"name":"mc","saas":true}; key
     * order follows the HashMap.
     */
    public void register(String name, boolean saas) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("saas", saas);
        call(RestCall.Method.PUT, registrationPath, body);
    }

    public void unregister() {
        call(RestCall.Method.DELETE, registrationPath, null);
    }

    public void resetProjectAllotment() {
        call(RestCall.Method.DELETE, "api/v1/mc/projects/allotment", null);
    }

    private void call(RestCall.Method method, String path, Object body) {
        // A slash is added only when missing, so a base ending in jpd and the path api/v1/x join
        // as jpd/api/v1/x. Paths must be relative, without a leading slash, or the URL gets a
        // double slash.
        String base = baseUrl.getRawValue().endsWith("/") ? baseUrl.getRawValue() : baseUrl.getRawValue() + "/";
        RestCall.RestCallBuilder<Void> call = RestCall.<Void>builder()
                .httpMethod(method)
                .restUrlResolver(() -> URI.create(base + path).toURL())
                .headers(credentials.authorizationHeader())
                .deserializer(response -> null);
        if (body != null) {
            try {
                // Content-Type is set only when there is a body, so the DELETE calls send neither.
                call.body(MAPPER.writeValueAsBytes(body)).contentType("application/json");
            } catch (JsonProcessingException e) {
                throw new UnrecoverableClientException(e);
            }
        }
        try {
            // join blocks the caller and wraps any failure in CompletionException.
            restExecutor.execute(call.build()).join();
        } catch (CompletionException e) {
            // A RestException passes through unchanged and keeps its status code. Any other cause,
            // such as an UnrecoverableClientException from the executor, becomes a RestException
            // with status 0.
            if (e.getCause() instanceof RestException restException) {
                throw restException;
            }
            throw new RestException("Call to " + base + path + " failed", e.getCause());
        }
    }
}
