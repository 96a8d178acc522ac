/*
 * Works out the best license type across every stored JPD license. In one database job it loads
 * all license rows, converts each to the license domain object through JpdLicenseMapper, and lets
 * JpdLicenses choose the best type.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.jalrenor.mc.license.JpdLicenses;
import org.jalrenor.mc.license.LicenseType;

public class McLicenseRepositoryFacade {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<JpdLicenseRepository> jpdLicenseRepositoryFactory;

    public McLicenseRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), JpdLicenseRepository::new);
    }

    /**
     * Lets a different job runner or repository factory be passed in; the public constructor fills
     * in the defaults.
     */
    McLicenseRepositoryFacade(DataSource dataSource, DatabaseJobRunner databaseJobRunner, RepositoryFactory<JpdLicenseRepository> jpdLicenseRepositoryFactory) {
        this.dataSource = dataSource;
        this.databaseJobRunner = databaseJobRunner;
        this.jpdLicenseRepositoryFactory = jpdLicenseRepositoryFactory;
    }

    public Optional<LicenseType> calculateMcLicenseType() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            // Loads every license row with no JPD filter, so the result covers all JPDs together.
            List<org.jalrenor.mc.license.JpdLicense> licenses = jpdLicenseRepositoryFactory.create(connection).findAll().stream()
                    .map(JpdLicenseMapper.INSTANCE::map)
                    .collect(Collectors.toList());

            return new JpdLicenses(licenses).getBestLicenseType();
        });
    }
}
