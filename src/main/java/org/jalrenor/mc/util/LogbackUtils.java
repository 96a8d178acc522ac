/*
 * Prepares and applies the logback configuration at startup. It resolves the logback.xml path
 * under the installation home and writes the bundled classpath default when no file exists there.
 * A file that does not mention FixedWindowWithDateRollingPolicy is backed up and then replaced by
 * that default. The resulting file is handed to a LogbackConfigManager, which is kept in a static
 * field for later access. Logger levels hardcoded here are applied after the context is
 * configured, and I/O failures surface as IllegalStateException.
 */
package org.jalrenor.mc.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import org.apache.commons.io.IOUtils;
import org.jalrenor.common.FileUtils;
import org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy;
import org.jalrenor.common.logging.logback.servlet.LogbackConfigManager;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;
import org.jalrenor.mc.environment.InstallerVariablesProvider;
import org.jalrenor.mc.environment.JfmcFileSystemLayout;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

@UtilityClass
@SuppressWarnings("javadoc") // utility class
public class LogbackUtils {

    public static final String DEFAULT_LOGBACK_FILENAME = "logback.xml";

    /**
     * Null until setupLogback reaches the manager construction; each successful call replaces the
     * earlier manager.
     */
    @Getter
    private static LogbackConfigManager configManager;

    public static void setupLogback() {
        Path homePath = InstallerVariablesProvider.getHomePathOrFail();
        JfmcFileSystemLayout fileSystemLayout = new JfmcFileSystemLayout(homePath);
        Path logbackConfPath = fileSystemLayout.var().etc().jfmcServer().logbackXml();
        try {
            if (isMissing(logbackConfPath)) {
                writeDefaultConfToFileSystem(logbackConfPath);
            } else if (isLogbackConfNeedUpgrade(logbackConfPath)) {
                backupExistingConf(logbackConfPath);
                writeDefaultConfToFileSystem(logbackConfPath);
            }

            File logbackConfigFile = logbackConfPath.toFile();
            LoggerConfigInfo configInfo = new LoggerConfigInfo("", logbackConfigFile);

            configManager = new LogbackConfigManager(configInfo);
            configManager.configureLogbackContext();
            // Runs after configureLogbackContext so that loading the file cannot reset this level.
            setHardcodedLoggers();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to setup logback configuration file.", e);
        }
    }

    private static void setHardcodedLoggers() {
        ((Logger) LoggerFactory.getLogger("org.springframework.http.converter.json.Jackson2ObjectMapperBuilder")).setLevel(Level.ERROR);
    }

    private static boolean isMissing(Path logbackConfPath) {
        return !logbackConfPath.toFile().exists();
    }

    private static void backupExistingConf(Path logbackConfPath) throws IOException {
        FileUtils.renameFileToTemplate(logbackConfPath.toFile(), "logback-${date}.xml.backup");
    }

    /**
     * Any file lacking the fully qualified class name counts as outdated; it is a plain substring
     * check, so a mention inside an XML comment also counts as current.
     */
    private static boolean isLogbackConfNeedUpgrade(Path logbackConfPath) throws IOException {
        String content = Files.readString(logbackConfPath);
        return !content.contains(FixedWindowWithDateRollingPolicy.class.getName());
    }

    private static void writeDefaultConfToFileSystem(Path logbackConfPath) throws IOException {
        try (InputStream inputStream = new ClassPathResource(DEFAULT_LOGBACK_FILENAME).getInputStream()) {
            // Creates any missing parent directories, so a fresh installation home works;
            // directories that already exist are left as they are.
            Files.createDirectories(logbackConfPath.getParent());
            byte[] logbackBytes = IOUtils.toByteArray(inputStream);
            // With CREATE_NEW an existing file raises an IOException instead of being overwritten,
            // and setupLogback wraps that in IllegalStateException.
            Files.write(logbackConfPath, logbackBytes, StandardOpenOption.CREATE_NEW);
        }
    }

}
