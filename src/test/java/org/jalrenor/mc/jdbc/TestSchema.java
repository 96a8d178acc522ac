/*
 * Gives each repository test its own PostgreSQL schema with a random name, built from the
 * /schema.sql resource and dropped with CASCADE on close. The constructor creates the schema over
 * a plain connection to TestProgram.DB_URL. It then points dataSource at the new schema through
 * the currentSchema parameter and runs schema.sql there statement by statement. execute() binds
 * values by position, so tests can insert rows with parameters.
 */
package org.jalrenor.mc.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.DataSource;

import org.jalrenor.mc.TestProgram;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A schema of its own holding the tables of schema.sql, for repository tests on the real database.
 */
public final class TestSchema implements AutoCloseable {
    /**
     * Dashes are removed from the UUID so the name can be used unquoted as a schema identifier.
     */
    private final String name = "jdbc_rules_" + UUID.randomUUID().toString().replace("-", "");
    private final DataSource dataSource;

    public TestSchema() throws SQLException, IOException {
        execute(new DriverManagerDataSource(TestProgram.DB_URL, TestProgram.DB_USER, TestProgram.DB_PASSWORD), "CREATE SCHEMA " + name);
        dataSource = new DriverManagerDataSource(TestProgram.DB_URL + "?currentSchema=" + name, TestProgram.DB_USER, TestProgram.DB_PASSWORD);
        try (InputStream in = TestSchema.class.getResourceAsStream("/schema.sql")) {
            // Splits schema.sql on every ';', so the file must not contain a semicolon inside a
            // single statement.
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Skips pieces that hold only "--" comment lines or whitespace, such as the text
                // after the last ';'.
                if (!statement.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    execute(dataSource, statement);
                }
            }
        }
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public void execute(String sql, Object... values) throws SQLException {
        execute(dataSource, sql, values);
    }

    @Override
    public void close() throws SQLException {
        execute(dataSource, "DROP SCHEMA " + name + " CASCADE");
    }

    private static void execute(DataSource dataSource, String sql, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters start at 1, so values[0] binds to the first '?'.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
