package org.jalrenor.mc.environment;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Node settings: the classpath defaults, overridden by the product home's var/etc/system.yaml, plus the
 * installer variables.
 */
@Slf4j
public class NodeProperties extends MapProperties {

    static final String MASK = "*****";
    /**
     * Matching ignores case and checks only the end of the name. So shared.database.password is
     * masked, and so is any name that merely ends in key.
     */
    private static final Set<String> SENSITIVE_SUFFIXES = Set.of("password", "secret", "token", "key");

    NodeProperties(Map<String, String> values) {
        super(values);
    }

    public void logProperties() {
        // Logs every name, with sensitive values masked.
        log.info("Node properties: {}", asNativeProperties(values().keySet(), true, true));
    }

    public Set<String> getExposedPropertyNames() {
        // A view of the keys of the current map. A later replace is not reflected in it.
        return values().keySet();
    }

    /**
     * @param skipMissing leave out names without a value instead of failing
     * @param maskSensitive replace the values of names ending with a sensitive suffix
     */
    public java.util.Properties asNativeProperties(Collection<String> names, boolean skipMissing,
            boolean maskSensitive) {
        java.util.Properties properties = new java.util.Properties();
        for (String name : names) {
            // Without skipMissing, an absent name throws MissingPropertyException from getValue.
            if (skipMissing && !contains(name)) {
                continue;
            }
            properties.put(name, maskSensitive && isSensitive(name) ? MASK : getValue(name));
        }
        return properties;
    }

    public Set<String> sensitiveSuffixes() {
        return SENSITIVE_SUFFIXES;
    }

    private boolean isSensitive(String name) {
        String lowerCase = name.toLowerCase(Locale.ROOT);
        return SENSITIVE_SUFFIXES.stream().anyMatch(lowerCase::endsWith);
    }
}
