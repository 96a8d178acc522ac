// Stands for the maker's common library: configures logback from a file with logback's
// JoranConfigurator and, once its watchdog is started, configures it again whenever the file changes.
package org.jalrenor.common.logging.logback.servlet;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;

import org.slf4j.LoggerFactory;

public class LogbackConfigManager {

    private final LoggerConfigInfo configInfo;
    private ScheduledExecutorService watchDog;
    private volatile long lastModified;

    public LogbackConfigManager(LoggerConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    public synchronized void configureLogbackContext() {
        File file = configInfo.getLogbackConfigFile();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        lastModified = file.lastModified();
        context.reset();
        if (configInfo.getContextName() != null && !configInfo.getContextName().isEmpty()) {
            context.setName(configInfo.getContextName());
        }
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            configurator.doConfigure(file);
        } catch (JoranException e) {
            // logback records the problem in the context's status list, printed below
        }
        new StatusPrinter2().printInCaseOfErrorsOrWarnings(context);
    }

    public synchronized void startWatchDog(long periodMillis) {
        if (watchDog != null || periodMillis <= 0) {
            return;
        }
        watchDog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "logback-config-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        watchDog.scheduleWithFixedDelay(() -> {
            long modified = configInfo.getLogbackConfigFile().lastModified();
            if (modified != 0 && modified != lastModified) {
                configureLogbackContext();
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
