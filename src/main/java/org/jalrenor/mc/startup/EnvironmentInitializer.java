/*
 * Replaces the Spring environment's property sources during startup. Once the environment is
 * prepared, every existing source is removed, leaving only two sources backed by
 * EnvironmentProvider's node and cluster properties. Each source is limited to the names read from
 * the constant fields of NodePropertyNames or ClusterPropertyNames, so Spring can resolve only
 * those keys.
 */
package org.jalrenor.mc.startup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.env.JfmcEnvPropertiesSource;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.ClusterPropertyNames;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.environment.NodePropertyNames;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Runs near the front of the listener order, ahead of listeners with lower precedence.
 */
@Slf4j
@Order(Ordered.HIGHEST_PRECEDENCE + 19)
public class EnvironmentInitializer implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        bindPropertiesToEnvironment(event.getEnvironment());
    }

    /**
     * Replaces all property sources with the node and cluster property sources.
     *
     * @param environment spring env
     */
    private void bindPropertiesToEnvironment(ConfigurableEnvironment environment) {
        // clear all property sources
        final MutablePropertySources sources = environment.getPropertySources();
        // Names are copied into a list first so that removal does not change the sources while the
        // loop walks them.
        List<String> sourceNames = new ArrayList<>();
        for (PropertySource<?> source : sources) {
            sourceNames.add(source.getName());
        }
        sourceNames.forEach(sources::remove);

        // add node and cluster property sources
        NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        ClusterProperties clusterProperties = EnvironmentProvider.getInstance().getClusterProperties();

        sources.addFirst(new JfmcEnvPropertiesSource("nodePropertiesSource", nodeProperties, getPropertyNames(NodePropertyNames.class)));
        // addFirst puts the cluster source ahead of the node source, so a name found in both
        // resolves from the cluster properties.
        sources.addFirst(new JfmcEnvPropertiesSource("clusterPropertiesSource", clusterProperties,
                getPropertyNames(ClusterPropertyNames.class)));
    }

    /**
     * Reads every declared field as a String. Passing the Class as the target works only for
     * static fields, a non-String field fails the cast, and an inaccessible field becomes
     * IllegalStateException. Duplicate values collapse in the set.
     */
    private Set<String> getPropertyNames(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
                .map(field -> {
                    try {
                        return (String) field.get(clazz);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                })
                .collect(Collectors.toSet());
    }
}
