/*
 * Creates the log folder and the folder holding the server's logback file, then loads the YAML
 * defaults, adds a freshly generated service id and inserts all rows in one batch. The insert
 * skips any key already stored, so a rerun keeps existing values, including an earlier service.id,
 * and only fills gaps. Folders come first, and any failure stops the run with an unchecked
 * exception.
 */
package org.jalrenor.mc.data.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.JfmcFileSystemLayout;
import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.primitives.ServiceType;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;

/**
 * Creates the product home's folders and stores the default of every cluster property not stored yet:
 * those of the classpath mc-cluster-defaults.yaml (top-level keys name the visibility) and a new service.id.
 */
@Slf4j
@RequiredArgsConstructor
public class DataBootstrapper {

    static final String CLUSTER_DEFAULTS_RESOURCE = "mc-cluster-defaults.yaml";
    /**
     * ON CONFLICT DO NOTHING needs a unique constraint on property_key; with it, each key is
     * written at most once across runs.
     */
    private static final String INSERT_IF_ABSENT = "INSERT INTO mc_cluster_property (property_key, property_value, visibility)"
            + " VALUES (?, ?, ?) ON CONFLICT (property_key) DO NOTHING";

    private final JfmcFileSystemLayout layout;
    private final DataSource dataSource;

    public void run() {
        createFolders();
        List<String[]> defaults = readClusterDefaults();
        // A new id is generated on every run but is stored only when no service.id exists yet, so
        // the first id stays.
        defaults.add(new String[] {"service.id", newServiceId(), PropertyVisibility.VISIBLE.name()});
        try (Connection connection = dataSource.getConnection();
             PreparedStatement insert = connection.prepareStatement(INSERT_IF_ABSENT)) {
            for (String[] property : defaults) {
                insert.setString(1, property[0]);
                insert.setString(2, property[1]);
                insert.setString(3, property[2]);
                insert.addBatch();
            }
            // Nothing is written before executeBatch; if the YAML yields no keys, only service.id
            // is inserted.
            insert.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to store the cluster property defaults", e);
        }
    }

    private void createFolders() {
        try {
            // createDirectories also makes missing parents and does nothing for folders that
            // already exist.
            Files.createDirectories(layout.var().logs());
            Files.createDirectories(layout.var().etc().jfmcServer().logbackXml().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String[]> readClusterDefaults() {
        // The factory flattens nested YAML into dotted keys: visible with a nested a: b: 1 becomes
        // visible.a.b=1.
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(new ClassPathResource(CLUSTER_DEFAULTS_RESOURCE));
        java.util.Properties properties = factory.getObject();
        List<String[]> defaults = new ArrayList<>();
        properties.forEach((key, value) -> {
            String name = key.toString();
            // The key is split at its first dot: visible.a.b gives visibility VISIBLE and key a.b.
            // A key without a dot makes substring throw, and an unknown prefix makes valueOf throw
            // IllegalArgumentException.
            int dot = name.indexOf('.');
            PropertyVisibility visibility = PropertyVisibility.valueOf(name.substring(0, dot).toUpperCase(Locale.ROOT));
            defaults.add(new String[] {name.substring(dot + 1), String.valueOf(value), visibility.name()});
        });
        return defaults;
    }

    private static String newServiceId() {
        // The id is the Mission Control prefix, an @, then the UUID's 32 hex digits without
        // dashes.
        return ServiceType.MISSION_CONTROL.getServiceIdPrefix() + "@" + UUID.randomUUID().toString().replace("-", "");
    }
}
