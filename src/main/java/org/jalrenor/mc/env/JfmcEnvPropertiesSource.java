/*
 * Spring property source that exposes only the names in a fixed set and reads their values from a
 * Properties object. A name outside the set returns null without touching the source. A name
 * inside the set is read with getValue, and a MissingPropertyException is logged and turned into
 * null so Spring can move on to other sources. getPropertyNames reports the configured set itself,
 * whatever the source actually holds.
 */
package org.jalrenor.mc.env;

import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.mc.environment.MissingPropertyException;
import org.jalrenor.mc.environment.Properties;
import org.springframework.core.env.EnumerablePropertySource;

@Slf4j
public class JfmcEnvPropertiesSource extends EnumerablePropertySource<Properties> {

    private final Set<String> mcPropertyNames;

    public JfmcEnvPropertiesSource(String name, Properties properties, Set<String> mcPropertyNames) {
        super(name, properties);
        // A null set fails here at construction rather than at the first lookup.
        this.mcPropertyNames = Objects.requireNonNull(mcPropertyNames);
    }

    public Object getProperty(@NotNull String propertyName) {
        if (!isMcProperty(propertyName)) {
            log.trace("Property {} not a MC property", propertyName);
            return null;
        }
        try {
            return source.getValue(propertyName);
        } catch (MissingPropertyException mpe) {
            log.debug("Property {} not found in {}", propertyName, name, mpe);
            return null;
        }
    }

    public boolean containsProperty(String name) {
        return isMcProperty(name) && source.contains(name);
    }

    @NotNull
    public String[] getPropertyNames() {
        // The names come from the configured set, so a listed name may still have no value in the
        // source.
        return mcPropertyNames.toArray(new String[0]);
    }

    private boolean isMcProperty(String propertyName) {
        return mcPropertyNames.contains(propertyName);
    }
}
