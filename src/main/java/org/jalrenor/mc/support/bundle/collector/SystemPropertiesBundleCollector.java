/*
 * Writes each named Properties set from the supplier into system/ as sorted key=value text, only
 * when the system section is selected.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes system/&lt;name&gt;.properties for each named set of properties.
 */
public class SystemPropertiesBundleCollector {

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        Supplier<Map<String, Properties>> source) {
        if (BundleSections.includesSystem(parameters)) {
            // The supplier runs only after the check, so nothing is gathered when the system
            // section is excluded.
            BundleSections.writeProperties(zip, "system/", source.get());
        }
    }
}
