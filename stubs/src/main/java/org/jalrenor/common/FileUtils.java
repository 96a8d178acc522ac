// Stands for the maker's common library: file helpers.
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class FileUtils {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private FileUtils() {
    }

    /**
     * Renames the file, in its own folder, to the template with "${date}" replaced by the current
     * date and time; an existing file of that name gets a counter appended.
     */
    public static File renameFileToTemplate(File file, String template) throws IOException {
        String name = template.replace("${date}", LocalDateTime.now().format(DATE_FORMAT));
        Path folder = file.toPath().toAbsolutePath().getParent();
        Path target = folder.resolve(name);
        for (int i = 1; Files.exists(target); i++) {
            target = folder.resolve(name + "." + i);
        }
        return Files.move(file.toPath(), target).toFile();
    }
}
