/*
 * Client of the local platform that also manages this node's registration. register sends without
 * a token and stores the returned token and expiry in JpdClients; unregister deletes the node and
 * clears that state. membership and serverDetails are plain token-bearing calls through the shared
 * retry loop.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.NodeId;

/**
 * The local platform: besides what every JPD answers, it keeps this service's registration and cluster
 * membership.
 */
public class LocalJpdClient extends DefaultJpdClient {

    /**
     * Only JpdClients.getLocal creates it, with the router base URL.
     */
    LocalJpdClient(JpdBaseUrl baseUrl, RestExecutor restExecutor, JpdClients jpdClients) {
        super(baseUrl, restExecutor, jpdClients);
    }

    /**
     * Registers this node of the service under the given URL and keeps the service token the platform gives.
     */
    public void register(String nodeUrl) {
        // Sent without a token: none may exist yet, and asking JpdClients for one could start a
        // renewal that calls this method again.
        Registration registration = call(RestCall.Method.POST, "api/v1/services", Map.of(
                "service_id", jpdClients.getServiceId(),
                "node_id", jpdClients.getNodeId(),
                "url", nodeUrl), Registration.class, false);
        // State changes only after a successful answer; a failure leaves the previous token in
        // place.
        jpdClients.registered(nodeUrl, registration.getAccessToken(), registration.getExpiresIn());
    }

    public void unregister() {
        // Local state is cleared only if the DELETE succeeds; a failure keeps the token and later
        // renewals.
        call(RestCall.Method.DELETE, "api/v1/services/" + jpdClients.getServiceId() + "/nodes/" + jpdClients.getNodeId(),
                null, Void.class);
        jpdClients.unregistered();
    }

    public Membership membership() {
        MembershipDto membership = call(RestCall.Method.GET, "api/v1/services/" + jpdClients.getServiceId() + "/membership",
                null, MembershipDto.class);
        // Each string id is turned into a NodeId, keeping the answer's order.
        return new Membership(membership.getNodeIds().stream().map(NodeId::of).collect(Collectors.toList()));
    }

    public ServerDetailsResult serverDetails() {
        // Same path as ServerDetailsClient, but this one goes through call, so it carries the
        // token and retries an unreachable server.
        return call(RestCall.Method.GET, DefaultServerDetailsClientProvider.SERVER_DETAILS_PATH, null, ServerDetailsResult.class);
    }

    /**
     * Read from access_token and expires_in; expiresIn is in seconds, as registered expects.
     */
    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class Registration {
        String accessToken;
        long expiresIn;
    }

    /**
     * Read from node_ids.
     */
    @Value
    @Builder
    @Jacksonized
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class MembershipDto {
        List<String> nodeIds;
    }
}
