/*
 * Installs license keys on a JPD, blocking or async.
 */
package org.jalrenor.mc.clients.license;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.DefaultJpdClient;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;

/**
 * Installs license keys on a JPD. A failed call raises (or completes the future with) RestException.
 */
@RequiredArgsConstructor
public class LicenseClient {
    /**
     * Both methods post to this path.
     */
    private static final String LICENSES_PATH = "api/v1/licenses";

    private final DefaultJpdClient client;

    public void deploy(List<String> licenseKeys) {
        // Body is {"license_keys": [...]}; blocks, retries an unreachable JPD and ignores any
        // answer body.
        client.call(RestCall.Method.POST, LICENSES_PATH, Map.of("license_keys", licenseKeys), Void.class);
    }

    public CompletableFuture<Void> deployAsync(List<String> licenseKeys, RestCallback<Void> callback) {
        // Same body, but the future comes straight from the executor: no wait and no retry; the
        // callback is passed through.
        return client.callAsync(RestCall.Method.POST, LICENSES_PATH, Map.of("license_keys", licenseKeys), Void.class, callback);
    }
}
