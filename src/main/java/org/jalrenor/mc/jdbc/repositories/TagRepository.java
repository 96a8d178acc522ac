/*
 * Looks up tags by value and inserts new ones on one connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The tag table mc_tag.
 */
public class TagRepository {

    private final JdbcOperations operations;

    public TagRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<Tag> findByValues(Collection<String> values) {
        // Returns early because an empty collection would produce "IN ()", which is not valid SQL.
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        // One placeholder per value, e.g. three values give "?, ?, ?"; toArray is spread as the
        // varargs so each value binds to its own placeholder.
        String placeholders = String.join(", ", Collections.nCopies(values.size(), "?"));
        return operations.query("SELECT value FROM mc_tag WHERE value IN (" + placeholders + ") ORDER BY value",
                SqlParameters.of(values.toArray()),
                (rs, rowNum, startColumn) -> Tag.builder().value(rs.getString(startColumn)).build());
    }

    public void create(Tag tag) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            operations.insertOne("INSERT INTO mc_tag (value) VALUES (?)", SqlParameters.of(tag.getValue()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            // Integrity violations and write-one failures become IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
