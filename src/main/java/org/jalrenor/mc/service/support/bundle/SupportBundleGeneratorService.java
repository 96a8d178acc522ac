package org.jalrenor.mc.service.support.bundle;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.zip.ZipOutputStream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.support.bundle.collector.DefaultMxBeansProvider;
import org.jalrenor.mc.support.bundle.collector.MxBeansProvider;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class SupportBundleGeneratorService {
    private final DatabaseSourceService databaseSourceService;
    private final PathsSourceService pathsSourceService;
    private final SettingsSourceService settingsSourceService;
    private final ObjectMapper objectMapper;

    /**
     * Sections run in a set order: system, thread dump, logs, configuration, then the manifest.
     * Only the manifest collector gets the whole SupportBundleConfig; the others get only its
     * parameters. An exception from any collector propagates and skips the sections after it.
     */
    void createBundle(NodeIdentifier nodeIdentifier, SupportBundleConfig bundleConfig, ZipOutputStream zipOutputStream) {
        createSystemBundle(nodeIdentifier, bundleConfig.getParameters(), zipOutputStream);
        createThreadDumpBundle(nodeIdentifier, bundleConfig.getParameters(), zipOutputStream);
        createLogsBundle(nodeIdentifier, bundleConfig.getParameters(), zipOutputStream);
        createConfigurationBundle(nodeIdentifier, bundleConfig.getParameters(), zipOutputStream);
        CollectorsFactory.createManifestBundleCollector().collect(nodeIdentifier, zipOutputStream, bundleConfig);
    }

    private void createConfigurationBundle(NodeIdentifier nodeIdentifier, SupportBundleParameters parameters,
                                           ZipOutputStream zipOutputStream) {
        // Configuration files are resolved by pathsSourceService before the collector runs.
        // Properties are passed as a method reference, so they are read only if the collector
        // calls it.
        CollectorsFactory.createConfigurationBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                pathsSourceService.getConfigurationFiles());

        CollectorsFactory.createConfigurationPropertiesBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                settingsSourceService::getConfigurationProperties);

        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/license-buckets.json", databaseSourceService::getLicenseBuckets,
                ObfuscatorsFactory.getLicenseBucketObfuscator());

        // The database content is fetched once and shared by the five collectors below, so they
        // all see the same snapshot.
        DatabaseContent databaseContent = databaseSourceService.getDatabaseContent();
        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/jpds.json", databaseContent::getJpds, null);

        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/jpd-services.json", databaseContent::getServices, null);

        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/jpd-service-nodes.json", databaseContent::getServiceNodes, null);

        // Managed licenses come from databaseSourceService rather than the shared snapshot, so
        // they may reflect a later read than the sections around them.
        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/managed-licenses.json", databaseSourceService::getManagedLicenses,
                ObfuscatorsFactory.getManagedLicenseObfuscator());

        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/proxies.json", databaseContent::getProxies,
                ObfuscatorsFactory.getProxyObfuscator());

        CollectorsFactory.createConfigurationObjectCollectionBundleCollector(objectMapper).collect(nodeIdentifier,
                zipOutputStream, parameters, "data/jpd-issues.json", databaseContent::getJpdIssues,
                ObfuscatorsFactory.noObfuscation());
    }

    private void createLogsBundle(NodeIdentifier nodeIdentifier, SupportBundleParameters parameters,
                                  ZipOutputStream zipOutputStream) {
        CollectorsFactory.createLogsBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                pathsSourceService.getLogs());
    }

    private void createThreadDumpBundle(NodeIdentifier nodeIdentifier, SupportBundleParameters parameters,
                                        ZipOutputStream zipOutputStream) {
        // Gets its own MxBeansProvider, separate from the one the system-info collector uses.
        CollectorsFactory.createThreadDumpBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                getMxBeanProvider());
    }

    private void createSystemBundle(NodeIdentifier nodeIdentifier, SupportBundleParameters parameters,
                                    ZipOutputStream zipOutputStream) {
        CollectorsFactory.createSystemInfoBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                getMxBeanProvider());

        // Installer variables are wrapped in a single-entry map under the key
        // "installer-variables"; Map.of throws if getInstallerVariables returns null.
        CollectorsFactory.createSystemPropertiesBundleCollector().collect(nodeIdentifier, zipOutputStream,
                parameters, () -> Map.of("installer-variables", settingsSourceService.getInstallerVariables()));
    }

    /**
     * Returns a new DefaultMxBeansProvider on each call, so no provider state is kept between
     * sections.
     */
    private MxBeansProvider getMxBeanProvider() {
        return new DefaultMxBeansProvider();
    }
}
