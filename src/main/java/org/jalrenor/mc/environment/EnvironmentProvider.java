/*
 * Lazily creates one process-wide holder that resolves the product home, builds the file layout,
 * merges the node properties and prepares cluster properties that stay empty until their own
 * reload is called. Node values come from classpath defaults overlaid by system.yaml, then two
 * computed entries. Reload re-reads them into the same NodeProperties object and drops the cached
 * SysConfig, which the next getSysConfig call rebuilds from the new values.
 */
package org.jalrenor.mc.environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.jalrenor.sysconf.SysConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * The one shared holder of the node properties, the cluster properties and the product home's layout.
 */
@Slf4j
public final class EnvironmentProvider {

    public static final String NODE_DEFAULTS_RESOURCE = "mc-node-defaults.yaml";

    /**
     * Double-checked locking: volatile makes a fully constructed instance visible to threads that
     * skip the lock.
     */
    private static volatile EnvironmentProvider instance;

    private final JfmcFileSystem jfmcFileSystem;
    private final NodeProperties nodeProperties;
    private final DefaultClusterProperties clusterProperties;
    private volatile SysConfig sysConfig;

    private EnvironmentProvider() {
        // Throws IllegalStateException when no product home is set; the instance stays null, so
        // the next getInstance call tries again.
        Path home = InstallerVariablesProvider.getHomePathOrFail();
        this.jfmcFileSystem = new JfmcFileSystem(new JfmcFileSystemLayout(home));
        this.nodeProperties = new NodeProperties(loadNodeValues());
        this.clusterProperties = new DefaultClusterProperties(nodeProperties);
    }

    public static EnvironmentProvider getInstance() {
        if (instance == null) {
            synchronized (EnvironmentProvider.class) {
                if (instance == null) {
                    instance = new EnvironmentProvider();
                }
            }
        }
        return instance;
    }

    public NodeProperties getNodeProperties() {
        return nodeProperties;
    }

    public DefaultClusterProperties getClusterProperties() {
        return clusterProperties;
    }

    public JfmcFileSystem getJfmcFileSystem() {
        return jfmcFileSystem;
    }

    public SysConfig getSysConfig() {
        if (sysConfig == null) {
            sysConfig = newSysConfig();
        }
        return sysConfig;
    }

    /**
     * Reads the node properties again from the defaults and system.yaml.
     */
    public void reload() {
        // Cluster properties are not touched here; they change only through their own reload.
        nodeProperties.replace(loadNodeValues());
        sysConfig = null;
    }

    private SysConfig newSysConfig() {
        return new SysConfig(nodeProperties.values());
    }

    private Map<String, String> loadNodeValues() {
        Path systemYaml = jfmcFileSystem.getLayout().var().etc().systemYaml();
        Map<String, String> values = new HashMap<>(readYaml(new ClassPathResource(NODE_DEFAULTS_RESOURCE)));
        // A key in system.yaml replaces the default of the same name; defaults it does not mention
        // stay.
        if (Files.exists(systemYaml)) {
            values.putAll(readYaml(new FileSystemResource(systemYaml)));
        } else {
            log.info("No {}; the node runs on the default properties", systemYaml);
        }
        // Set after the overlay, so system.yaml cannot change the product home or the logging
        // configuration path.
        values.put("product.home", jfmcFileSystem.getLayout().getHome().toString());
        values.put(NodePropertyNames.LOGGING_CONFIG,
                jfmcFileSystem.getLayout().var().etc().jfmcServer().logbackXml().toString());
        return values;
    }

    private static Map<String, String> readYaml(Resource resource) {
        // Spring flattens nested YAML into dotted keys, e.g. shared: database: url: x becomes
        // shared.database.url=x, and list items into keys like name[0].
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(resource);
        java.util.Properties properties = factory.getObject();
        Map<String, String> values = new HashMap<>();
        if (properties != null) {
            // Numbers and booleans become their text, e.g. a port of 8082 becomes "8082".
            properties.forEach((name, value) -> values.put(name.toString(), String.valueOf(value)));
        }
        return values;
    }
}
