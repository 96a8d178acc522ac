/*
 * Builds the support-bundle collectors, returning a new instance on every call, so callers never
 * share collector state. Lombok's UtilityClass makes each method static and blocks instantiation.
 * Only the configuration-object collector needs an input, a Jackson ObjectMapper. The element type
 * T of that collector is fixed by each caller.
 */
package org.jalrenor.mc.service.support.bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.support.bundle.collector.ConfigurationBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ConfigurationObjectCollectionBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ConfigurationPropertiesBundleCollector;
import org.jalrenor.mc.support.bundle.collector.LogsBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ManifestBundleCollector;
import org.jalrenor.mc.support.bundle.collector.SystemInfoBundleCollector;
import org.jalrenor.mc.support.bundle.collector.SystemPropertiesBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ThreadDumpBundleCollector;

/**
 * Factory of collectors
 */
@UtilityClass
class CollectorsFactory {
    /**
     * Takes no arguments, like the other six creators apart from the last one.
     */
    ManifestBundleCollector createManifestBundleCollector() {
        return new ManifestBundleCollector();
    }

    SystemInfoBundleCollector createSystemInfoBundleCollector() {
        return new SystemInfoBundleCollector();
    }

    SystemPropertiesBundleCollector createSystemPropertiesBundleCollector() {
        return new SystemPropertiesBundleCollector();
    }

    ThreadDumpBundleCollector createThreadDumpBundleCollector() {
        return new ThreadDumpBundleCollector();
    }

    LogsBundleCollector createLogsBundleCollector() {
        return new LogsBundleCollector();
    }

    ConfigurationBundleCollector createConfigurationBundleCollector() {
        return new ConfigurationBundleCollector();
    }

    ConfigurationPropertiesBundleCollector createConfigurationPropertiesBundleCollector() {
        return new ConfigurationPropertiesBundleCollector();
    }

    <T> ConfigurationObjectCollectionBundleCollector<T> createConfigurationObjectCollectionBundleCollector(ObjectMapper objectMapper) {
        // The mapper is passed to the collector unchanged, and T is inferred at the call site.
        return new ConfigurationObjectCollectionBundleCollector<>(objectMapper);
    }
}
