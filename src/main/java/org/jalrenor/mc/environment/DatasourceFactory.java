/*
 * Builds a HikariCP pooled DataSource named McDataSource from the datasource settings; each call
 * creates a separate pool.
 */
package org.jalrenor.mc.environment;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DatasourceFactory {

    public static DataSource create(DatasourceConfigurationProperties properties) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("McDataSource");
        config.setJdbcUrl(properties.getJdbcUrl());
        config.setDriverClassName(properties.getDriverClassName());
        config.setUsername(properties.getUsername());
        config.setPassword(properties.getPassword());
        // Caps the pool at maxOpenConnections, e.g. a value of 10 lets at most ten connections be
        // open at once.
        config.setMaximumPoolSize(properties.getMaxOpenConnections());
        // The pool starts even while the database does not answer; the health check reports it.
        config.setInitializationFailTimeout(-1);
        return new HikariDataSource(config);
    }
}
