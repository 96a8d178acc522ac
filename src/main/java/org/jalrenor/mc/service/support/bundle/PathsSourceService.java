package org.jalrenor.mc.service.support.bundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.JfmcFileSystemLayout;
import org.jalrenor.mc.support.bundle.collector.PathItem;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class PathsSourceService {
    public Collection<PathItem> getLogs() {
        // A single item with an empty name, pointing at the logs directory rather than at one
        // file.
        return Collections.singletonList(
                PathItem.builder()
                        .name("")
                        .path(getLayout().var().logs())
                        .build()
        );
    }

    private JfmcFileSystemLayout getLayout() {
        return EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout();
    }

    /**
     * Returns a fixed-size list from Arrays.asList, so callers cannot add or remove items.
     */
    Collection<PathItem> getConfigurationFiles() {
        return Arrays.asList(
                PathItem.builder()
                        .name("system.yaml")
                        .path(getLayout().var().etc().systemYaml())
                        .obfuscator(ObfuscatorsFactory.getYamlObfuscator())
                        .build()
                ,
                PathItem.builder()
                        .name("logback.xml")
                        .path(getLayout().var().etc().jfmcServer().logbackXml())
                        .build()
        );
    }
}
