/*
 * Reads, removes and adds the tag values linked to a JPD in mc_jpd_tag, all through one
 * connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Links of JPDs to tags (mc_jpd_tag).
 */
public class JpdTagRepository {

    private final JdbcOperations operations;

    public JpdTagRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<String> findTagValues(long jpdId) {
        // Values come back sorted alphabetically.
        return operations.query("SELECT tag_value FROM mc_jpd_tag WHERE jpd_id_ref = ? ORDER BY tag_value",
                SqlParameters.of(jpdId), (rs, rowNum, startColumn) -> rs.getString(startColumn));
    }

    public void delete(Long jpdId) throws IntegrityViolationException, TransactionDeadlockException {
        // Removes every tag link of the JPD in one statement.
        operations.deleteMany("DELETE FROM mc_jpd_tag WHERE jpd_id_ref = ?", SqlParameters.of(jpdId));
    }

    public void attach(Long jpdId, List<Tag> tags)
            throws IntegrityViolationException, DuplicateKeyException, TransactionDeadlockException {
        // Each tag becomes one row of the JPD key and the tag's value, and all rows are sent
        // together through insertMany.
        operations.insertMany("INSERT INTO mc_jpd_tag (jpd_id_ref, tag_value) VALUES (?, ?)",
                tags.stream().map(tag -> SqlParameters.of(jpdId, tag.getValue())).collect(Collectors.toList()));
    }
}
