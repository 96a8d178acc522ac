/*
 * When logs are included, copies every regular file found recursively under each existing folder
 * into logs/<name>/, keeping subfolder paths. Files are filtered by last-modified date, taken in
 * the system time zone, against the optional start and end dates. An I/O failure on any file
 * aborts the collection.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes logs/&lt;name&gt;/&lt;file&gt; for every file under each folder, keeping only files last
 * changed within the asked dates (both inclusive) when they are given.
 */
public class LogsBundleCollector {

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        Collection<PathItem> folders) {
        BundleSections.logs(parameters).ifPresent(logs -> folders.stream()
                .filter(folder -> Files.isDirectory(folder.getPath()))
                .forEach(folder -> collectFolder(zip, folder, logs)));
    }

    private void collectFolder(ZipOutputStream zip, PathItem folder, SupportBundleParameters.Logs logs) {
        // A null or empty name puts the files straight under logs/ rather than under logs//.
        String prefix = folder.getName() == null || folder.getName().isEmpty() ? "logs/" : "logs/" + folder.getName() + "/";
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.getPath())) {
            // Sorted for a stable entry order; the list is built while the walk stream is still
            // open, and the try then closes it.
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path file : files) {
            try {
                // The change time becomes a local date, e.g. a file changed at 23:30 UTC is dated
                // the next day in a UTC+2 zone, so both bounds compare whole days.
                LocalDate changed = LocalDate.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
                // Both bounds are inclusive: with start and end both the 5th, a file dated the 5th
                // is kept and files dated the 4th or 6th are skipped.
                if ((logs.getStartDate() != null && changed.isBefore(logs.getStartDate()))
                        || (logs.getEndDate() != null && changed.isAfter(logs.getEndDate()))) {
                    continue;
                }
                // Backslashes become slashes, so entry names use the zip separator whatever the
                // platform's separator is.
                String relative = folder.getPath().relativize(file).toString().replace('\\', '/');
                BundleSections.write(zip, prefix + relative, Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
