/*
 * Runs the node's bootstrap and undoes it on shutdown. The Spring constructor builds a Bootstrap
 * over a LocalJpdRepositoryFacade whose SaaS mode comes from the cluster property "mc.saas". The
 * package-private constructor takes a ready-made Bootstrap. When the bean is destroyed, the
 * bootstrap is shut down first, then the local node is unregistered.
 */
package org.jalrenor.mc.startup;

import jakarta.annotation.PreDestroy;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.LocalJpdRepositoryFacade;
import org.jalrenor.mc.lifecycle.Bootstrap;
import org.jalrenor.primitives.Membership;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LifecycleService {
    private final JpdClients jpdClients;
    private final Bootstrap bootstrap;

    @Autowired
    public LifecycleService(DataSource dataSource, IdGenerator idGenerator, JpdClients jpdClients,
                            NodeProperties nodeProperties, ClusterProperties clusterProperties, Timeouts timeouts) {
        this(jpdClients, new Bootstrap(jpdClients, new LocalJpdRepositoryFacade(dataSource, idGenerator,
                Boolean.parseBoolean(clusterProperties.getValue("mc.saas"))), nodeProperties,
                clusterProperties, timeouts));
    }

    LifecycleService(JpdClients jpdClients, Bootstrap bootstrap) {
        this.jpdClients = jpdClients;
        this.bootstrap = bootstrap;
    }

    /**
     * Any exception from the bootstrap run, checked or not, is rethrown wrapped in
     * UnrecoverableClientException.
     */
    public Membership bootstrap() {
        try {
            return bootstrap.run();
        } catch (Exception e) {
            throw new UnrecoverableClientException(e);
        }
    }

    @PreDestroy
    public void shutdown() {
        // If bootstrap.shutdown throws, unregistering is skipped and the exception propagates.
        bootstrap.shutdown();
        unregisterJfmc();
    }

    private void unregisterJfmc() {
        log.info("JFMC is shutting down...");
        // Failures to unregister are logged and swallowed, so shutdown carries on.
        try {
            jpdClients.getLocal().unregister();
        } catch (Exception e) {
            log.error("Unexpected error while shutting down JFMC", e);
        }
    }
}
