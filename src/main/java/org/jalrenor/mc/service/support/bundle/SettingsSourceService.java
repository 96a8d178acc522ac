/*
 * Collects node settings for a bundle as Properties. getConfigurationProperties wraps the exposed
 * node properties under the single key "application-settings". getInstallerVariables looks up a
 * fixed set of nine installer names and records, under "missing.vars", any name the node
 * properties do not define.
 */
package org.jalrenor.mc.service.support.bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.MissingPropertyException;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.service.McSystemService;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
class SettingsSourceService {
    private final McSystemService mcSystemService;
    private final NodeProperties nodeProperties;

    Map<String, Properties> getConfigurationProperties() {
        Map<String, Properties> additionalProperties = new HashMap<>();
        Properties applicationSettings = convert(mcSystemService.getExposedNodeProperties());
        additionalProperties.put("application-settings", applicationSettings);
        return additionalProperties;
    }

    private Properties convert(Map<String, Object> map) {
        Properties properties = new Properties();
        // Properties is a Hashtable, so a null key or value in the map makes putAll throw
        // NullPointerException.
        properties.putAll(map);
        return properties;
    }

    Properties getInstallerVariables() {
        Properties properties = new Properties();
        Set<String> missingProperties = new HashSet<>();
        Arrays.stream(new String[]{
                "mc.app.name", "product.home", "jfmc.repository", "jfmc.package", "jfmc.os.version",
                "jfmc.os.type", "jfmc.os.dist", "jfmc.dist", "jfmc.create.date"
        }).forEach(name -> {
            try {
                String value = nodeProperties.getValue(name);
                // A name that exists with a null value is skipped silently and is not reported as
                // missing.
                if (Objects.nonNull(value)) {
                    properties.put(name, value);
                }
            } catch (MissingPropertyException mpe) {
                log.trace("Missing property", mpe);
                missingProperties.add(name);
            }
        });
        if (!missingProperties.isEmpty()) {
            // Names are joined in HashSet iteration order, not in list order. For example, if
            // jfmc.dist and jfmc.os.dist are both absent, the value could be
            // "jfmc.os.dist,jfmc.dist". The key is added only when something is missing.
            properties.put("missing.vars", String.join(",", missingProperties));
        }
        return properties;
    }
}
