/*
 * Builds manifest.json from the bundle config and the node identity. LinkedHashMap keeps the JSON
 * keys in insertion order. Unlike the section collectors, it ignores the parameters and always
 * writes the entry.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.util.ObjectMappers;
import org.jalrenor.support.rest.model.SupportBundleConfig;

/**
 * Writes manifest.json: the bundle's id, name, description, creation time and parameters, and the
 * node it comes from.
 */
public class ManifestBundleCollector {
    static final String MANIFEST = "manifest.json";

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleConfig config) {
        Map<String, Object> node = new LinkedHashMap<>();
        // Objects.toString with a null default keeps an absent id as JSON null rather than the
        // text "null".
        node.put("service_id", Objects.toString(nodeIdentifier.getServiceId(), null));
        node.put("node_id", Objects.toString(nodeIdentifier.getNodeId(), null));
        node.put("service", nodeIdentifier.getMcService());
        node.put("version", nodeIdentifier.getMcVersion());
        node.put("requested_by", Objects.toString(nodeIdentifier.getArtifactoryServiceId(), null));
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("id", config.getId());
        manifest.put("name", config.getName());
        manifest.put("description", config.getDescription());
        manifest.put("created", Objects.toString(config.getCreated(), null));
        // The parameters object is passed as is, so the shared mapper decides its JSON shape.
        manifest.put("parameters", config.getParameters());
        manifest.put("node", node);
        try {
            // Serialization failures are rethrown unchecked, matching how BundleSections.write
            // reports I/O failures.
            BundleSections.write(zip, MANIFEST, ObjectMappers.objectMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest));
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException("Failed to write the support bundle manifest", e);
        }
    }
}
