/*
 * Returns the license hashes recorded for a JPD by loading its license rows in one database job
 * and keeping only their hash values. The public constructor supplies a new job runner and the
 * plain repository constructor; the package one lets others be passed in.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.repository.JpdLicenseHashesRepository;
import org.jalrenor.primitives.JpdId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdLicenseHashesRepositoryFacade implements JpdLicenseHashesRepository {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<JpdLicenseRepository> jpdLicenseRepositoryFactory;

    @Autowired
    public JpdLicenseHashesRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(),  JpdLicenseRepository::new);
    }

    @Override
    public Collection<String> findLicenseHashesByJpdId(JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JpdLicenseRepository jpdLicenseRepository = jpdLicenseRepositoryFactory.create(connection);
            Collection<JpdLicense> jpdLicenses = jpdLicenseRepository.findByJpdId(jpdId.getKey());
            // Collected into a set, so a hash shared by several license rows appears once and row
            // order is not kept; a JPD with no licenses gives an empty set.
            return jpdLicenses.stream()
                    .map(JpdLicense::getLicenseHash)
                    .collect(Collectors.toSet());
        });
    }
}
