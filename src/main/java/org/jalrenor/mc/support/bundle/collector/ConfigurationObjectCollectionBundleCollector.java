/*
 * Serializes a supplied collection into one pretty-printed JSON array entry when configuration is
 * selected. Each item first passes through the optional operator given to collect.
 */
package org.jalrenor.mc.support.bundle.collector;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes a collection as a JSON array under the given entry name, each item through the obfuscator
 * (none when null).
 */
@RequiredArgsConstructor
public class ConfigurationObjectCollectionBundleCollector<T> {
    private final ObjectMapper objectMapper;

    public <E> void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                            String entryName, Supplier<? extends Collection<E>> source, UnaryOperator<E> obfuscator) {
        if (!BundleSections.includesConfiguration(parameters)) {
            return;
        }
        // With no operator the identity is used, so items are written unchanged.
        UnaryOperator<E> mask = obfuscator == null ? UnaryOperator.identity() : obfuscator;
        // The supplier is called only after the section check, so no lookup happens when
        // configuration is excluded.
        List<E> items = source.get().stream().map(mask).toList();
        try {
            // Uses the injected ObjectMapper, so its settings shape the JSON of each item.
            BundleSections.write(zip, entryName, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(items));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to write " + entryName, e);
        }
    }
}
