/*
 * Reads every stored JPD for the monitors: the job runner opens a connection from the data source,
 * the factory builds a JpdRepository on it with the id generator, and each row becomes a
 * MonitoredJpd carrying its id, name, URL and legacy flag.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.monitoring.MonitoredJpd;
import org.jalrenor.primitives.JpdId;

/**
 * The registered JPDs the monitors poll.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class MonitoredJpdRepositoryFacade {

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;

    /**
     * The package constructor takes the runner and factory directly; this one supplies a new
     * DatabaseJobRunner and JpdRepository::new.
     */
    public MonitoredJpdRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
        this(dataSource, idGenerator, new DatabaseJobRunner(), JpdRepository::new);
    }

    public List<MonitoredJpd> findAll() {
        return databaseJobRunner.runJob(dataSource, connection ->
                jpdRepositoryFactory.create(connection, idGenerator).findAll().stream()
                        .map(jpd -> new MonitoredJpd(JpdId.of(jpd.getJpdId()), jpd.getName(), jpd.getUrl(), jpd.isLegacy()))
                        .toList());
    }
}
