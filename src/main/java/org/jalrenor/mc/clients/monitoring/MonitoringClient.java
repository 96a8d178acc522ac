package org.jalrenor.mc.clients.monitoring;

import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.DefaultJpdClient;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;

/**
 * What the monitors read from a JPD: its services and nodes, its installed licenses and its PDN
 * usage. Calls block until answered and are not tried again: a JPD that cannot be reached is
 * what a monitor reports, and its next poll asks again. A failure raises RestException.
 */
@RequiredArgsConstructor
public class MonitoringClient {
    private final DefaultJpdClient client;

    public JpdTopology topology() {
        return get("api/v1/monitoring/topology", JpdTopology.class);
    }

    public JpdLicensesResult licenses() {
        return get("api/v1/monitoring/licenses", JpdLicensesResult.class);
    }

    public PdnUsageResult pdnUsage() {
        return get("api/v1/monitoring/pdn_usage", PdnUsageResult.class);
    }

    private <T> T get(String path, Class<T> type) {
        try {
            // With a null callback only the future reports the outcome; join has no timeout of its
            // own.
            return client.callAsync(RestCall.Method.GET, path, null, type, null).join();
        } catch (CompletionException e) {
            // RestException and other runtime failures are rethrown unwrapped, so callers can
            // catch them by type.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            // A checked cause is wrapped as UnrecoverableClientException.
            throw new UnrecoverableClientException(e.getCause());
        }
    }
}
