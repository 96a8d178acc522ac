/*
 * Creates JPD clients and holds this node's registration state. The local client uses the router
 * base URL and the local executor; every other JPD gets the remote executor. nodeUrl, serviceToken
 * and serviceTokenExpiry are set by registered, cleared by unregistered and read by serviceToken,
 * all under this object's lock. Reading the token can renew it by registering again under the
 * stored node URL.
 */
package org.jalrenor.mc.clients;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceIdSupplier;

/**
 * Clients of the local platform and of other JPDs. Holds the service token of this node's registration and renews
 * it (by registering again) when it is about to expire.
 */
@Slf4j
public class JpdClients implements JpdClientProvider {
    /**
     * Package-level getters let DefaultJpdClient build URLs, wait and retry with the same settings
     * for every client.
     */
    @Getter(AccessLevel.PACKAGE)
    private final JpdUrlResolverFactory urlResolverFactory;
    @Getter(AccessLevel.PACKAGE)
    private final Timeouts timeouts;
    @Getter(AccessLevel.PACKAGE)
    private final HaConfig haConfig;
    private final NodeIdSupplier nodeIdSupplier;
    private final ServiceIdSupplier serviceIdSupplier;
    private final RestExecutor localRestExecutor;
    private final RestExecutor remoteRestExecutor;
    private final Clock clock;
    /**
     * How long before expiry a renewal starts.
     */
    private final Duration tokenRefreshThreshold;

    /**
     * Kept so that a renewal registers again under the same URL.
     */
    private String nodeUrl;
    private String serviceToken;
    private Instant serviceTokenExpiry;

    public JpdClients(DataSource dataSource, JpdUrlResolverFactory urlResolverFactory, Timeouts timeouts, HaConfig haConfig,
                      NodeIdSupplier nodeIdSupplier, ServiceIdSupplier serviceIdSupplier, RestExecutor localRestExecutor,
                      RestExecutor remoteRestExecutor, Tracer tracer, Clock clock, Duration tokenRefreshThreshold) {
        this.urlResolverFactory = urlResolverFactory;
        this.timeouts = timeouts;
        this.haConfig = haConfig;
        this.nodeIdSupplier = nodeIdSupplier;
        this.serviceIdSupplier = serviceIdSupplier;
        this.localRestExecutor = localRestExecutor;
        this.remoteRestExecutor = remoteRestExecutor;
        this.clock = clock;
        this.tokenRefreshThreshold = tokenRefreshThreshold;
    }

    /**
     * A new client per call, always on the router base URL.
     */
    public LocalJpdClient getLocal() {
        return new LocalJpdClient(urlResolverFactory.getLocalBaseUrl(), localRestExecutor, this);
    }

    @Override
    public JpdClient get(JpdBaseUrl baseUrl) {
        return new DefaultJpdClient(baseUrl, remoteRestExecutor, this);
    }

    String getServiceId() {
        return serviceIdSupplier.get().getFormattedString();
    }

    String getNodeId() {
        return nodeIdSupplier.get().getValue();
    }

    /**
     * Expiry is counted from this moment: expiresInSecs 3600 gives an expiry one hour after the
     * call.
     */
    synchronized void registered(String nodeUrl, String serviceToken, long expiresInSecs) {
        this.nodeUrl = nodeUrl;
        this.serviceToken = serviceToken;
        this.serviceTokenExpiry = clock.instant().plusSeconds(expiresInSecs);
    }

    /**
     * After this, serviceToken returns empty and never tries to renew.
     */
    synchronized void unregistered() {
        nodeUrl = null;
        serviceToken = null;
        serviceTokenExpiry = null;
    }

    synchronized Optional<String> serviceToken() {
        // Renews when now plus the threshold is not before expiry: with a 5-minute threshold and 3
        // minutes left it renews. register runs under this lock and calls registered on the same
        // thread, so the new token is returned; a failing register throws out of here and out of
        // the request being sent.
        if (serviceToken != null && !clock.instant().plus(tokenRefreshThreshold).isBefore(serviceTokenExpiry)) {
            log.debug("Renewing the service token");
            getLocal().register(nodeUrl);
        }
        // Empty before the first registration and after unregistered.
        return Optional.ofNullable(serviceToken);
    }
}
