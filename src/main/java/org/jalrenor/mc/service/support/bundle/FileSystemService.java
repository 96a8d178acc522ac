/*
 * Opens files for writing on the local disk, creating missing parent directories first, and
 * reports I/O failures as ServiceException.
 */
package org.jalrenor.mc.service.support.bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.FileSystem;
import org.jalrenor.mc.service.exception.ServiceException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FileSystemService {

    OutputStream newOutputStream(Path filePath) {
        try {
            if (!FileSystem.exists(filePath.getParent())) {
                Files.createDirectories(filePath.getParent());
            }
            // With no open options, Files.newOutputStream creates the file or truncates an
            // existing one. The caller owns the stream and must close it.
            return Files.newOutputStream(filePath);
        } catch (IOException e) {
            // The checked IOException is wrapped in an unchecked exception that names the path,
            // with the cause kept.
            throw new ServiceException(
                    MessageFormat.format("Failed to create file {0} on local file system", filePath),
                    e
            );
        }
    }

}
