/*
 * Creates or updates the mc_jpd row of the JPD this service runs in, inside one transactional job.
 * The row is found through the local.jpd_id cluster property. Without a usable property or a
 * matching row, a new JPD is created and the property is written to point at it. In either case
 * the platform base URL is saved through CustomJpdUrlRepository and the JPD key is returned.
 */
package org.jalrenor.mc.jdbc.repositories;

import static java.lang.String.format;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.primitives.JpdId;

/**
 * Keeps the JPD this service runs in: its row in mc_jpd, its platform base URL and the cluster
 * property local.jpd_id that names it.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LocalJpdRepositoryFacade {
    static final String LOCAL_JPD_ID_PROPERTY = "local.jpd_id";

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    /**
     * Copied into the saas flag of the row on every save.
     */
    private final boolean saas;
    private final DatabaseJobRunner databaseJobRunner;

    public LocalJpdRepositoryFacade(DataSource dataSource, IdGenerator idGenerator, boolean saas) {
        this(dataSource, idGenerator, saas, new DatabaseJobRunner());
    }

    /**
     * Creates the local JPD on first start and updates its name and URL afterwards.
     */
    public JpdId saveLocalJpd(String name, String platformBaseUrl) {
        // Carries the key set inside the job lambda out of it so it can be returned after the job.
        AtomicReference<JpdId> saved = new AtomicReference<>();
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(format("Save local JPD %s", name))
                .main(connection -> {
                    ClusterPropertyRepository properties = new ClusterPropertyRepository(connection);
                    JpdRepository jpdRepository = new JpdRepository(connection, idGenerator);
                    // Any missing link in this chain ends in null and so in a new JPD: no
                    // property, a value that is not a number, or no row with that key.
                    Jpd existing = properties.findByKey(LOCAL_JPD_ID_PROPERTY)
                            .map(ClusterProperty::getValue)
                            .flatMap(LocalJpdRepositoryFacade::parseKey)
                            .map(jpdRepository::findByJpdId)
                            .orElse(null);
                    // Only name, URL and saas come from the arguments; no other field is set on
                    // the builder in either branch.
                    Jpd jpd = Jpd.builder().name(name).url(platformBaseUrl).saas(saas).build();
                    if (existing == null) {
                        jpdRepository.create(jpd);
                        // The property is written HIDDEN and holds the key in decimal, which
                        // parseKey reads back on the next start.
                        properties.update(ClusterProperty.builder()
                                .key(LOCAL_JPD_ID_PROPERTY)
                                .value(String.valueOf(jpd.getJpdId()))
                                .visibility(PropertyVisibility.HIDDEN)
                                .build());
                    } else {
                        // The existing key is copied in so that update targets the same row.
                        jpd.setJpdId(existing.getJpdId());
                        jpdRepository.update(jpd);
                    }
                    new CustomJpdUrlRepository(connection).save(jpd.getJpdId(), platformBaseUrl);
                    saved.set(JpdId.of(jpd.getJpdId()));
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
        log.info("Local JPD is {}", saved.get());
        return saved.get();
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Null, or text such as "abc", gives an empty
     * Optional instead of an exception.
     */
    private static Optional<Long> parseKey(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
