/*
 * Replaces all license rows of one JPD with the licenses its latest poll reported, inside one
 * transactional database job. Each reported license is checked first: its type string must match a
 * LicenseType name and it must carry a hash. A license that fails either check is logged and left
 * out. Failures of the job are rethrown to the caller.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.LocalDate;
import java.util.Arrays;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.monitoring.JpdLicensesResult;
import org.jalrenor.primitives.JpdId;

import static java.text.MessageFormat.format;

/**
 * Stores the licenses a JPD reports as installed (mc_jpd_license), replacing what its last poll
 * stored.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdLicenseMonitoringRepositoryFacade {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<JpdLicenseRepository> jpdLicenseRepositoryFactory;

    public JpdLicenseMonitoringRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), JpdLicenseRepository::new);
    }

    public void replaceLicenses(JpdId jpdId, JpdLicensesResult result) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Replace the licenses of {0}", jpdId))
                .main(connection -> {
                    JpdLicenseRepository repository = jpdLicenseRepositoryFactory.create(connection);
                    // Existing rows are deleted before the loop so that a license the JPD no
                    // longer reports does not remain.
                    repository.deleteByJpdId(jpdId.getKey());
                    for (JpdLicensesResult.License license : result.getLicenses()) {
                        LicenseType type = parseType(license.getType());
                        // Skipping one bad entry keeps the rest of the poll and does not abort the
                        // job.
                        if (type == null || license.getLicenseHash() == null) {
                            log.warn("{} reports a license of unknown type ''{}'' or without hash; it is not stored",
                                    jpdId, license.getType());
                            continue;
                        }
                        // validThrough must be ISO yyyy-MM-dd text for LocalDate.parse; any other
                        // text throws out of the job. The row takes the JPD key from the argument.
                        repository.create(JpdLicense.builder()
                                .jpdIdRef(jpdId.getKey())
                                .type(type)
                                .validThrough(license.getValidThrough() == null ? null : LocalDate.parse(license.getValidThrough()))
                                .licensedTo(license.getLicensedTo())
                                .licenseHash(license.getLicenseHash())
                                .nodeId(license.getNodeId())
                                .build());
                    }
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }

    /**
     * Matches names without regard to case, so "pro" gives PRO. A null or unknown string matches
     * nothing and yields null.
     */
    private static LicenseType parseType(String type) {
        return Arrays.stream(LicenseType.values())
                .filter(t -> t.name().equalsIgnoreCase(type))
                .findFirst()
                .orElse(null);
    }
}
