/*
 * Reads all stored proxies ordered by id and maps each row into a Proxy with its password
 * decrypted.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Stored proxies (mc_proxy); the password column holds an encrypted value.
 */
public class ProxyRepository {
    private final JdbcOperations operations;

    public ProxyRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    public List<Proxy> findAll() {
        // Ordering by id puts the lowest id first, and ProxyRepositoryFacade takes the first
        // element.
        return operations.query("SELECT id, host, port, username, password FROM mc_proxy ORDER BY id",
                SqlParameters.emptySqlParameters(), ProxyRepository::mapRow);
    }

    /**
     * Columns are read from startColumn in SELECT order; the numeric id becomes a string id, and a
     * password not in the encrypted format is passed through unchanged by parseEncrypted.
     */
    private static Proxy mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        return Proxy.builder()
                .id(EntityId.of(String.valueOf(rs.getLong(startColumn))))
                .host(rs.getString(startColumn + 1))
                .port(rs.getInt(startColumn + 2))
                .username(rs.getString(startColumn + 3))
                .password(SqlTypeConverter.parseEncrypted(rs.getString(startColumn + 4)))
                .build();
    }
}
