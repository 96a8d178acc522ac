/*
 * Copies configuration files into the bundle under configuration/, one entry per listed file, but
 * only when the parameters select configuration. Paths that are missing or are not regular files
 * are skipped without notice.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes configuration/&lt;name&gt; for each configuration file that exists, through its
 * obfuscator when it has one.
 */
public class ConfigurationBundleCollector {

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        Collection<PathItem> files) {
        if (!BundleSections.includesConfiguration(parameters)) {
            return;
        }
        for (PathItem file : files) {
            if (!Files.isRegularFile(file.getPath())) {
                continue;
            }
            try {
                // Read as UTF-8 text so that the masking function can rewrite it; a file that is
                // not valid UTF-8 raises an IOException, which aborts the whole collection.
                String text = Files.readString(file.getPath(), StandardCharsets.UTF_8);
                BundleSections.write(zip, "configuration/" + file.getName(),
                        file.getObfuscator() == null ? text : file.getObfuscator().apply(text));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
