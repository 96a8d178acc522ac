/*
 * Gathers the database-side inputs of a support bundle: all license buckets, all managed licenses
 * and a DatabaseContent snapshot. Each getter delegates to a single collaborator, and nothing is
 * cached between calls.
 */
package org.jalrenor.mc.service.support.bundle;

import java.util.Collection;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.service.LicenseBucketService;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.SupportBundleDbContentRepositoryFacade;
import org.jalrenor.mc.jdbc.repository.ManagedLicenseRepository;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class DatabaseSourceService {
    private final LicenseBucketService licenseBucketService;
    private final ManagedLicenseRepository managedLicenseRepository;
    private final SupportBundleDbContentRepositoryFacade supportBundleDbContentRepositoryFacade;

    /**
     * The content facade is not a Spring bean here; it is built once per service from the injected
     * DataSource and IdGenerator, and reused for every extraction.
     */
    public DatabaseSourceService(
        LicenseBucketService licenseBucketService,
        ManagedLicenseRepository managedLicenseRepository,
        DataSource dataSource,
        IdGenerator idGenerator) {
        this.licenseBucketService = licenseBucketService;
        this.managedLicenseRepository = managedLicenseRepository;
        this.supportBundleDbContentRepositoryFacade = new SupportBundleDbContentRepositoryFacade(dataSource, idGenerator);
    }

    Collection<LicenseBucket> getLicenseBuckets() {
        return licenseBucketService.getAllBuckets();
    }

    /**
     * Returns every stored license entity, with no filtering or masking applied in this class.
     */
    Collection<ManagedLicense> getManagedLicenses() {
        return managedLicenseRepository.findAll();
    }

    DatabaseContent getDatabaseContent() {
        // Each call queries the database again through the facade rather than reusing an earlier
        // result.
        return supportBundleDbContentRepositoryFacade.extractContent();
    }
}
