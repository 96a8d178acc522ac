/*
 * Reads every row of mc_jpd_issue in id order and turns each one into a JpdIssue.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Issues found on JPDs (mc_jpd_issue).
 */
public class JpdIssueRepository {
    private final JdbcOperations operations;

    public JpdIssueRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<JpdIssue> findAll() {
        return operations.query("SELECT id, jpd_id_ref, type, message, created FROM mc_jpd_issue ORDER BY id",
                SqlParameters.emptySqlParameters(), JpdIssueRepository::mapRow);
    }

    /**
     * Columns are read by offset from startColumn in the order the SELECT lists them, and the
     * numeric id becomes a string EntityId. getLong gives 0 for SQL NULL, so a missing jpd_id_ref
     * or created time reads as 0.
     */
    private static JpdIssue mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        return JpdIssue.builder()
                .id(EntityId.of(String.valueOf(rs.getLong(startColumn))))
                .jpdIdRef(rs.getLong(startColumn + 1))
                .type(rs.getString(startColumn + 2))
                .message(rs.getString(startColumn + 3))
                .created(rs.getLong(startColumn + 4))
                .build();
    }
}
