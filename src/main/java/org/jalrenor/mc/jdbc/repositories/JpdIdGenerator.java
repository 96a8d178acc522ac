/*
 * Gives out long ids from blocks reserved in the mc_id_generator row named jpd. nextId serves
 * numbers from the current block held in memory and calls reserveBlock only when that block is
 * used up. reserveBlock reads the counter and creates the row if it is absent. It then moves the
 * counter forward with a conditional update, which succeeds only if no other node moved it first.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Hands out ids that are unique across the cluster. Each node reserves a block of {@code step}
 * ids at a time by moving the counter row of mc_id_generator forward with a compare-and-set
 * update; a lost race is retried up to {@code maxRetries} times.
 */
@Slf4j
public class JpdIdGenerator implements IdGenerator {
    static final String GENERATOR_NAME = "jpd";
    private static final String SELECT = "SELECT next_id FROM mc_id_generator WHERE generator_name = ?";
    /**
     * ON CONFLICT DO NOTHING makes a concurrent first insert by another node harmless, and a new
     * row starts at 1.
     */
    private static final String INSERT = "INSERT INTO mc_id_generator (generator_name, next_id) VALUES (?, 1) ON CONFLICT (generator_name) DO NOTHING";
    private static final String RESERVE = "UPDATE mc_id_generator SET next_id = ? WHERE generator_name = ? AND next_id = ?";

    private final DataSource dataSource;
    private final long step;
    private final int maxRetries;
    /**
     * next and blockEnd both start at 0, so the first nextId call always reserves a block.
     */
    private long next;
    private long blockEnd;

    public JpdIdGenerator(DataSource dataSource, long step, int maxRetries) {
        // A step below 1 or a negative retry count is rejected before any field is set.
        if (step < 1 || maxRetries < 0) {
            throw new IllegalArgumentException(MessageFormat.format("Invalid id generator settings: step {0}, maxRetries {1}", step, maxRetries));
        }
        this.dataSource = dataSource;
        this.step = step;
        this.maxRetries = maxRetries;
    }

    @Override
    public synchronized long nextId() {
        // Example with step 100: the first reservation returns 1 and blockEnd becomes 101. Ids 1
        // to 100 are served, and the call that finds next at 101 reserves again. synchronized
        // keeps two threads from serving the same number.
        if (next >= blockEnd) {
            next = reserveBlock();
            blockEnd = next + step;
        }
        return next++;
    }

    private long reserveBlock() {
        // Attempts run from 0 to maxRetries, so there are maxRetries + 1 tries in all, each on a
        // fresh connection.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try (Connection connection = dataSource.getConnection()) {
                Long start = readNext(connection);
                if (start == null) {
                    execute(connection, INSERT, GENERATOR_NAME);
                    // Creating the row uses up this attempt, and the next attempt reads the new
                    // counter.
                    continue;
                }
                try (PreparedStatement statement = connection.prepareStatement(RESERVE)) {
                    statement.setLong(1, start + step);
                    statement.setString(2, GENERATOR_NAME);
                    statement.setLong(3, start);
                    // One updated row means next_id still held start, so the ids from start to
                    // start + step - 1 now belong to this node. Zero rows means another node moved
                    // the counter first.
                    if (statement.executeUpdate() == 1) {
                        return start;
                    }
                }
                log.debug("Id block starting at {} was taken by another node, retrying", start);
            } catch (SQLException e) {
                log.warn("Failed to reserve an id block (attempt {})", attempt + 1, e);
            }
        }
        throw new UnrecoverableRepositoryException(MessageFormat.format("Unable to reserve ids after {0} retries", maxRetries));
    }

    private static Long readNext(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT)) {
            statement.setString(1, GENERATOR_NAME);
            try (ResultSet rs = statement.executeQuery()) {
                // Null tells the caller that the counter row does not exist yet.
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static void execute(Connection connection, String sql, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            statement.executeUpdate();
        }
    }
}
