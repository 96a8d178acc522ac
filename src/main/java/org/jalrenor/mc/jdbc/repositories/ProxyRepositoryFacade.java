/*
 * Looks up the proxy on a connection from the job runner: ProxyRepository lists proxies by
 * ascending id, and the first one is mapped to the REST client's Proxy type.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The proxy outgoing calls go through: the first stored proxy, if any.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProxyRepositoryFacade {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<ProxyRepository> proxyRepositoryFactory;

    public ProxyRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), ProxyRepository::new);
    }

    public Optional<org.jalrenor.mc.clients.rest.Proxy> find() {
        // An empty mc_proxy table yields Optional.empty; when there are several rows, all but the
        // lowest id are ignored.
        return databaseJobRunner.runJob(dataSource, connection -> proxyRepositoryFactory.create(connection).findAll().stream()
                .findFirst()
                .map(BucketFeatureProxyMapper.INSTANCE::map));
    }
}
