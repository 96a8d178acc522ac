/*
 * Keeps the latest raw topology per JPD. Each save runs as one transactional write job that
 * deletes the JPD's existing rows and inserts a single new one with the collecting node, the
 * timestamp and the topology text.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.NodeId;

import static java.text.MessageFormat.format;

/**
 * The last topology each JPD reported, as received (mc_jpd_raw_topology), with the node that
 * polled it and when (epoch milliseconds).
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class MonitoringRawTopologyRepository {

    /**
     * Keyed by JPD only, so every earlier snapshot of that JPD is removed, whichever node
     * collected it.
     */
    private static final String DELETE = "DELETE FROM mc_jpd_raw_topology WHERE jpd_id_ref = ?";
    private static final String INSERT = "INSERT INTO mc_jpd_raw_topology (jpd_id_ref, node_id, collect_timestamp, topology)"
            + " VALUES (?, ?, ?, ?)";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    public MonitoringRawTopologyRepository(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner());
    }

    public void save(JpdId jpdId, NodeId collectedBy, long collectTimestamp, String rawTopology) {
        // RETHROW hands any failure back to the caller of save.
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Store the raw topology of {0}", jpdId))
                .main(connection -> {
                    JdbcOperations operations = new JdbcOperations(connection);
                    // Delete comes before insert so the JPD is left with just this row; both
                    // statements share the job's connection and transaction.
                    operations.deleteMany(DELETE, SqlParameters.of(jpdId.getKey()));
                    operations.insertOne(INSERT, SqlParameters.of(jpdId.getKey(), collectedBy.getValue(),
                            collectTimestamp, rawTopology));
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }
}
