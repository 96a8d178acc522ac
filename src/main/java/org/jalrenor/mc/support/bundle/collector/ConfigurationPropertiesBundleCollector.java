/*
 * Writes each named Properties set from the supplier into configuration/ as sorted key=value text,
 * only when configuration is selected.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes configuration/&lt;name&gt;.properties for each named set of properties.
 */
public class ConfigurationPropertiesBundleCollector {

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        Supplier<Map<String, Properties>> source) {
        if (BundleSections.includesConfiguration(parameters)) {
            // The supplier runs only after the section check, so no properties are gathered when
            // configuration is excluded.
            BundleSections.writeProperties(zip, "configuration/", source.get());
        }
    }
}
