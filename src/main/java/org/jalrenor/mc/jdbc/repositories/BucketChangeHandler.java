/*
 * Listens on the node event bus and, on the elected node only, marks the managed licenses of a
 * changed bucket as in use. Each Membership event recomputes the elected flag. Each BucketChanged
 * event then starts the update only while that flag is set. The update reads the bucket's
 * JPD/managed-license pairs and writes them back in one batch inside a transaction.
 */
package org.jalrenor.mc.jdbc.repositories;

import static java.lang.String.format;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.of;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.mc.events.BucketChanged;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.DatabaseWriteJob.FailureHandler;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.NodeIdSupplier;

@org.springframework.stereotype.Repository
public class BucketChangeHandler {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Starts false, so BucketChanged events that arrive before the first Membership event are
     * ignored. It is written and read only from the two subscriber callbacks.
     */
    private boolean elected = false;

    public BucketChangeHandler(NodeEventBus nodeEventBus, NodeIdSupplier localNodeIdSupplier, DataSource dataSource) {
        this.dataSource = dataSource;
        this.databaseJobRunner = new DatabaseJobRunner();

        nodeEventBus.subscribe(Membership.class, new EventSubscriber<Membership>() {
            @Override
            public void onEvent(Membership event) {
                // The local node counts as elected only when its id equals the first id of the
                // membership's node list. A later membership can turn the flag off again.
                elected = localNodeIdSupplier.get().equals(event.getNodeIds().first());
            }
        });

        nodeEventBus.subscribe(BucketChanged.class, new EventSubscriber<BucketChanged>() {
            @Override
            public void onEvent(BucketChanged event) {
                // Only the elected node writes, so nodes that receive the same event skip the
                // update.
                if (elected) {
                    markBucketLicensesUsed(event.getBucketId());
                }
            }
        });
    }

    void markBucketLicensesUsed(final String bucketId) {
        // Parameter order matters: instance_name receives the JPD id and the WHERE clause receives
        // the managed license id, matching the order passed to of(...) when the parameters are
        // built.
        String updateQuery = "UPDATE mc_managed_license SET license_state = 'IN_USE', instance_name = ? " +
                "WHERE mc_managed_license.id = ?";
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Update managed licenses for bucket %s.", bucketId))
                .main((Connection connection) -> {
                    // The read is handed the data source rather than this transaction's
                    // connection, so it runs as its own job through the runner.
                    List<JpdLicense> licensesToUpdate = findLicensesToUpdate(bucketId);
                    JdbcOperations jdbcOperations = new JdbcOperations(connection);

                    // Builds one parameter set per pair. A bucket with no matching licenses gives
                    // an empty batch.
                    List<SqlParameters> parameters = licensesToUpdate.stream()
                            .map(jpdLicense -> of(jpdLicense.getJpdId(), jpdLicense.getManagedLicenseId()))
                            .collect(Collectors.toList());
                    jdbcOperations.batchUpdate(updateQuery, parameters);
                })
                .failureHandler(FailureHandler.RETHROW)
                .build()
        );
    }

    private List<JpdLicense> findLicensesToUpdate(String bucketId){
        // Matches licenses by hash. With an inner join, a managed license whose hash is shared by
        // several JPD licenses yields one row per JPD license, so it can be updated more than once
        // in the batch.
        String select = "SELECT license.jpd_ref, ml.id " +
                "    FROM mc_jpd_license license " +
                "   INNER JOIN mc_managed_license ml ON license.license_hash = ml.license_hash " +
                "    WHERE ml.bucket_id = ?";
        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);

            // Column 1 (jpd_ref) is read as an int and turned into the JPD id string through
            // JpdId; column 2 is the managed license id read as a string.
            return jdbcOperations.query(select, of(bucketId),
                    (rs, rowNum, startColumn) -> new JpdLicense(JpdId.of(rs.getInt(1)).getValue(), rs.getString(2)));
        });
    }

    /**
     * Pairs the value written into instance_name with the id of the managed license row to update.
     */
    @Value
    @EqualsAndHashCode
    @ToString
    private static final class JpdLicense{
        String jpdId;
        String managedLicenseId;
    }
}
