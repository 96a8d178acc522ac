/*
 * Runs the node's start-up against the local platform, in a fixed order. First it registers this
 * node's loopback URL with the platform. Next it reads the server details and stores the
 * platform's name and base URL as the home JPD, then reloads the cluster properties. Last it
 * fetches and returns the cluster membership. Any exception aborts run and propagates, so the
 * steps after it do not happen.
 */
package org.jalrenor.mc.lifecycle;

import java.text.MessageFormat;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.LocalJpdClient;
import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.jdbc.repositories.LocalJpdRepositoryFacade;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Membership;

/**
 * Start-up with the local platform: register this node, keep the home JPD, learn the cluster membership.
 */
@Slf4j
@RequiredArgsConstructor
public class Bootstrap {
    private final JpdClients jpdClients;
    private final LocalJpdRepositoryFacade localJpdRepositoryFacade;
    private final NodeProperties nodeProperties;
    private final ClusterProperties clusterProperties;
    private final Timeouts timeouts;

    public Membership run() throws Exception {
        LocalJpdClient localPlatform = jpdClients.getLocal();
        String nodeUrl = MessageFormat.format("http://127.0.0.1:{0}{1}", nodeProperties.getValue("mc.port"),
                nodeProperties.getValue("mc.contextPath"));
        localPlatform.register(nodeUrl);
        log.info("Registered with the local platform {} as {}", localPlatform.getBaseUrl(), nodeUrl);

        ServerDetailsResult details = localPlatform.serverDetails();
        // Stores the platform's reported name and raw base URL, and gets back the JpdId assigned
        // to the home JPD.
        JpdId homeJpdId = localJpdRepositoryFacade.saveLocalJpd(details.getName(), localPlatform.getBaseUrl().getRawValue());
        // The reload happens only after the home JPD has been saved.
        clusterProperties.reload();
        log.info("Home JPD {} is {}", details.getName(), homeJpdId);

        // Membership is read last, once the node is registered and the home JPD is stored.
        Membership membership = localPlatform.membership();
        log.info("Cluster membership: {}", membership);
        return membership;
    }

    /**
     * Nothing that run() starts keeps running, so there is nothing to stop.
     */
    public void shutdown() {
    }
}
