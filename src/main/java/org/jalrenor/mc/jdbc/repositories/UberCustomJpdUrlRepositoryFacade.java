/*
 * Resolves the platform base URL of the local JPD. The local id is read from the supplier, then
 * one database job loads the custom url row for that id and passes it through
 * JpdUrlHelper.getBaseUrlOrDefault. When no row exists the call fails with
 * UnrecoverableRepositoryException instead of returning a default.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;
import org.jalrenor.primitives.JpdUrlHelper;

/**
 * The generated constructor takes the final fields in declaration order, which the public
 * constructor's argument order follows.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class UberCustomJpdUrlRepositoryFacade {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final JpdIdSupplier localJpdIdSupplier;
    private final RepositoryFactory<CustomJpdUrlRepository> customJpdUrlRepositoryFactory;

    public UberCustomJpdUrlRepositoryFacade(DataSource dataSource, JpdIdSupplier localJpdIdSupplier) {
        this(dataSource, new DatabaseJobRunner(), localJpdIdSupplier, CustomJpdUrlRepository::new);
    }

    public String getLocalJpdPlatformBaseUrl() {
        // Read once per call and before the job starts, so the lookup uses the id current at call
        // time.
        JpdId localJpdId = localJpdIdSupplier.get();
        return databaseJobRunner.runJob(dataSource, connection -> {
            CustomJpdUrlRepository customJpdUrlRepository = customJpdUrlRepositoryFactory.create(connection);
            // The helper's default applies only to an existing row; a missing row is an error.
            return customJpdUrlRepository.findByJpdId(localJpdId.getKey())
                    .map(JpdUrlHelper::getBaseUrlOrDefault)
                    .orElseThrow(() -> new UnrecoverableRepositoryException("No platform base URL found for local JPD"));
        });
    }
}
