/*
 * Existence check that reports a null path as absent.
 */
package org.jalrenor.mc.common.util;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.experimental.UtilityClass;

@UtilityClass
public class FileSystem {

    public static boolean exists(Path path) {
        return path != null && Files.exists(path);
    }
}
