package org.jalrenor.mc.support.bundle.collector;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Value;

/**
 * A file or folder for the bundle, under the given name; the obfuscator, when set, rewrites a
 * file's text before it is added.
 */
@Value
@Builder
public class PathItem {
    /**
     * Used in the entry name: configuration/<name> for files, logs/<name>/ for folders.
     */
    String name;
    Path path;
    UnaryOperator<String> obfuscator;
}
