/*
 * Loads the cluster-wide properties from the database into two sorted maps: every stored value,
 * and the subset marked HIDDEN that getHiddenPropertiesLayer exposes. Each reload opens its own
 * connection from the node's database settings rather than using the pool, reads all rows, and
 * swaps both maps at the end. Until a reload succeeds, every lookup misses.
 */
package org.jalrenor.mc.environment;

import com.zaxxer.hikari.util.DriverDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The cluster properties as stored in the database table mc_cluster_property; empty until the first reload.
 */
@Slf4j
public class DefaultClusterProperties extends MapProperties implements ClusterProperties {

    private static final String SELECT_ALL = "SELECT property_key, property_value, visibility FROM mc_cluster_property";

    private final NodeProperties nodeProperties;
    private final MapProperties hiddenLayer = new MapProperties(Map.of());

    DefaultClusterProperties(NodeProperties nodeProperties) {
        super(Map.of());
        this.nodeProperties = nodeProperties;
    }

    @Override
    public Properties getHiddenPropertiesLayer() {
        return hiddenLayer;
    }

    @Override
    public synchronized void reload() {
        // The settings come from the node properties on every reload, so a reload after they
        // changed uses the new URL and credentials.
        var configuration = new DatasourceConfigurationProperties(nodeProperties);
        var dataSource = new DriverDataSource(configuration.getJdbcUrl(), configuration.getDriverClassName(),
                new java.util.Properties(), configuration.getUsername(), configuration.getPassword());
        Map<String, String> all = new HashMap<>();
        Map<String, String> hidden = new HashMap<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_ALL);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                String value = resultSet.getString(2);
                // A row with a null value is left out of both maps, so getValue treats it like a
                // missing key.
                if (value == null) {
                    continue;
                }
                all.put(key, value);
                // Only the exact text HIDDEN counts; null, lower case or any other visibility
                // keeps the value in the full map only. A key repeated in several rows keeps the
                // last row read.
                if (PropertyVisibility.HIDDEN.name().equals(resultSet.getString(3))) {
                    hidden.put(key, value);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read the cluster properties", e);
        }
        // Swapped only after every row was read, so a failing query leaves the previous values in
        // place.
        replace(all);
        hiddenLayer.replace(hidden);
    }

    @Override
    public void logProperties() {
        log.info("Cluster properties: {}", values());
    }
}
