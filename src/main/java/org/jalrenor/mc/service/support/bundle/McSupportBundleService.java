/*
 * Writes a support bundle as a zip file in a work directory and hands it back as an input stream.
 * generateBundle identifies the node, resolves the file path from the bundle id, stamps the
 * creation time on the config and lets the generator service fill the zip. It then reopens the
 * finished file for reading. The file stays on disk until delete is called with the same id. Every
 * path is first checked to stay inside the support-bundle work directory.
 */
package org.jalrenor.mc.service.support.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.service.McSystemService;
import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.support.bundle.api.pub.SupportBundleService;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.springframework.stereotype.Service;

/**
 * Service for generating Support Bundle on MC
 */
@Service
@Slf4j
public class McSupportBundleService implements SupportBundleService {
    private static final String SUPPORT_BUNDLE_WORK_PATH = "support-bundle";

    private final NodeIdSupplier nodeIdSupplier;

    private final SupportBundleGeneratorService supportBundleGeneratorService;

    private final McSystemService mcSystemService;

    private final FileSystemService fileSystemService;

    private final Clock clock;

    public McSupportBundleService(
            SupportBundleGeneratorService supportBundleGeneratorService,
            McSystemService mcSystemService,
            NodeIdSupplier nodeIdSupplier,
            FileSystemService fileSystemService,
            Clock clock) {
        this.supportBundleGeneratorService = supportBundleGeneratorService;
        this.mcSystemService = mcSystemService;
        this.nodeIdSupplier = nodeIdSupplier;
        this.fileSystemService = fileSystemService;
        this.clock = clock;
    }

    /**
     * Combines the caller's Artifactory service id with this node's service id, microservice name,
     * version and node id.
     */
    private NodeIdentifier createNodeIdentifier(ServiceId artifactoryServiceId) {
        ServiceId mcServiceId = mcSystemService.getMcServiceIdAsPrimitive();
        return NodeIdentifier.builder()
                .artifactoryServiceId(artifactoryServiceId)
                .serviceId(mcServiceId)
                .mcService(mcSystemService.getMicroserviceName())
                .mcVersion(mcSystemService.getMcVersion())
                .nodeId(nodeIdSupplier.get())
                .build();
    }

    public InputStream generateBundle(SupportBundleConfig bundleConfig, ServiceId artifactoryServiceId) throws IOException {
        NodeIdentifier nodeIdentifier = createNodeIdentifier(artifactoryServiceId);

        Path supportBundleLocalFile = getSupportBundleLocalFile(bundleConfig.getId());
        log.info("Generating Support Bundle in: {}", supportBundleLocalFile);
        Files.createDirectories(supportBundleLocalFile.getParent());
        // This mutates the caller's config object, using the injected clock for the timestamp.
        bundleConfig.setCreated(ZonedDateTime.now(clock));
        // Try-with-resources closes the zip before the file is reopened. Closing writes the zip
        // central directory, so reading earlier would give an incomplete archive.
        try(ZipOutputStream outputStream = new ZipOutputStream(fileSystemService.newOutputStream(supportBundleLocalFile))) {
            supportBundleGeneratorService.createBundle(nodeIdentifier, bundleConfig, outputStream);
        }
        // The caller must close the returned stream. The file is not deleted when the stream is
        // closed.
        return Files.newInputStream(supportBundleLocalFile);
    }

    /**
     * Rejects any id that normalizes to a path outside the work directory. For example, "../x"
     * resolves to workDir/../x.zip, normalizes to a sibling of workDir and fails startsWith.
     * Path.startsWith compares whole name elements, so a sibling directory such as
     * "support-bundle2" does not match.
     */
    private Path getSupportBundleLocalFile(String id) {
        Path workDir = EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout().var().work(
                SUPPORT_BUNDLE_WORK_PATH);
        Path localFile = workDir.resolve(id + ".zip");
        Path normalizedWorkDir = workDir.toAbsolutePath().normalize();
        Path normalizedFile = localFile.toAbsolutePath().normalize();
        if (!normalizedFile.startsWith(normalizedWorkDir) || normalizedFile.equals(normalizedWorkDir)) {
            throw new IllegalArgumentException("Invalid support bundle id: " + id);
        }
        return localFile;
    }

    /**
     * An invalid id throws IllegalArgumentException. An id whose file does not exist does nothing.
     */
    public void delete(String bundleId) throws IOException {
        Path localFile = getSupportBundleLocalFile(bundleId);
        if(Files.exists(localFile)) {
            Files.delete(localFile);
        }
    }

    public boolean isSaas() {
        return mcSystemService.isSaaS();
    }
}
