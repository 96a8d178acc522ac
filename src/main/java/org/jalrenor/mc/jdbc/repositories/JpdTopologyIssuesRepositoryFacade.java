/*
 * Swaps the topology issues of one JPD for a new list inside a transactional job. Rows whose type
 * starts with topology. are deleted, and then the given issues are inserted. Issues of other types
 * are left alone, and failures are rethrown.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.primitives.JpdId;

import static java.text.MessageFormat.format;

/**
 * The topology issues of each JPD (rows of mc_jpd_issue whose type starts with "topology."),
 * replaced on every poll.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdTopologyIssuesRepositoryFacade {

    /**
     * These type strings fall under the delete's LIKE pattern. A new topology type needs the same
     * prefix to be replaced on the next poll.
     */
    public static final String UNREACHABLE = "topology.unreachable";
    public static final String NODE_OFFLINE = "topology.node_offline";

    private static final String DELETE = "DELETE FROM mc_jpd_issue WHERE jpd_id_ref = ? AND type LIKE 'topology.%'";
    private static final String INSERT = "INSERT INTO mc_jpd_issue (jpd_id_ref, type, message, created) VALUES (?, ?, ?, ?)";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    public JpdTopologyIssuesRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner());
    }

    public void replaceIssues(JpdId jpdId, List<JpdIssue> issues) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Replace the topology issues of {0}", jpdId))
                .main(connection -> {
                    JdbcOperations operations = new JdbcOperations(connection);
                    operations.deleteMany(DELETE, SqlParameters.of(jpdId.getKey()));
                    List<SqlParameters> rows = new ArrayList<>();
                    for (JpdIssue issue : issues) {
                        // Every row takes the JPD key from the argument, so each issue's own
                        // jpdIdRef and id are not used.
                        rows.add(SqlParameters.of(jpdId.getKey(), issue.getType(), issue.getMessage(), issue.getCreated()));
                    }
                    // All issues go in through one insertMany after the delete, in list order.
                    operations.insertMany(INSERT, rows);
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }
}
