/*
 * Helpers shared by the collectors. Null-tolerant checks tell which sections the bundle parameters
 * select, and writers add one complete zip entry per call. The writers wrap I/O failures as
 * UncheckedIOException so that they can be thrown from lambdas.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.experimental.UtilityClass;

import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * What the parameters ask for, and writing entries into the bundle.
 */
@UtilityClass
class BundleSections {

    /**
     * Null parameters select every section; otherwise the system flag decides.
     */
    static boolean includesSystem(SupportBundleParameters parameters) {
        return parameters == null || parameters.isSystem();
    }

    static boolean includesConfiguration(SupportBundleParameters parameters) {
        return parameters == null || parameters.isConfiguration();
    }

    /**
     * Falls back to a fresh Logs object when the parameters or their logs part are null, so that
     * object's own include flag decides; the result is empty unless logs are included.
     */
    static Optional<SupportBundleParameters.Logs> logs(SupportBundleParameters parameters) {
        SupportBundleParameters.Logs logs = parameters == null || parameters.getLogs() == null
                ? new SupportBundleParameters.Logs() : parameters.getLogs();
        return logs.isInclude() ? Optional.of(logs) : Optional.empty();
    }

    /**
     * Each call opens, fills and closes one entry; a duplicate name makes putNextEntry throw
     * ZipException, an IOException, so it surfaces here as UncheckedIOException.
     */
    static void write(ZipOutputStream zip, String name, byte[] content) {
        try {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + name + " to the support bundle", e);
        }
    }

    static void write(ZipOutputStream zip, String name, String content) {
        write(zip, name, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each source becomes <folder><name>.properties with key=value lines sorted through a TreeMap,
     * so the output is stable, e.g. {b=2, a=1} gives "a=1\nb=2\n".
     */
    static void writeProperties(ZipOutputStream zip, String folder, Map<String, Properties> sources) {
        sources.forEach((name, properties) -> {
            StringWriter text = new StringWriter();
            new TreeMap<>(properties).forEach((key, value) -> text.append(String.valueOf(key)).append('=')
                    .append(String.valueOf(value)).append('\n'));
            write(zip, folder + name + ".properties", text.toString());
        });
    }
}
