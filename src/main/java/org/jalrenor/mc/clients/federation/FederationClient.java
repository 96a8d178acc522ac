package org.jalrenor.mc.clients.federation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.DefaultJpdClient;
import org.jalrenor.mc.clients.rest.RestCall;

/**
 * A JPD's access federation: its configuration (pulled and pushed whole) and full syncs to a
 * federated server. Calls block until answered; a failure raises RestException.
 */
@RequiredArgsConstructor
public class FederationClient {
    static final String CONFIG_PATH = "api/v1/federation/config";
    /**
     * The trailing slash is needed because the encoded target name is appended directly.
     */
    static final String FULL_SYNC_PATH = "api/v1/federation/full_sync/";

    private final DefaultJpdClient client;

    public FederationConfigDto pullFederationConfig() {
        return client.call(RestCall.Method.GET, CONFIG_PATH, null, FederationConfigDto.class);
    }

    public void pushFederationConfig(FederationConfigDto config) {
        // The whole configuration goes in one PUT, so push a pulled and edited config rather than
        // a fragment.
        client.call(RestCall.Method.PUT, CONFIG_PATH, config, Void.class);
    }

    /**
     * @param targetServerName the Access service id of the federated server to sync fully
     */
    public void invokeFullSync(String targetServerName) {
        // URLEncoder encodes for forms and turns spaces into "+"; the replace makes them %20 for a
        // path segment, e.g. "eu west" becomes "eu%20west".
        client.call(RestCall.Method.POST,
                FULL_SYNC_PATH + URLEncoder.encode(targetServerName, StandardCharsets.UTF_8).replace("+", "%20"), null, Void.class);
    }
}
