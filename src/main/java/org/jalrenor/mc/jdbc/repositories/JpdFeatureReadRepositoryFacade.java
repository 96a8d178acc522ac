/*
 * Loads one JPD and its tag values inside a single database job, so both reads share one
 * connection. The public constructor wires the default job runner and the repository constructors.
 * The package constructor lets other runners and factories be supplied.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.factory.Mappers;

/**
 * Reads a JPD with its tags on one connection.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdFeatureReadRepositoryFacade implements JpdReadRepository {

    private static final JpdFeatureJpdToRepoMapper ENTITY_MAPPER = Mappers.getMapper(JpdFeatureJpdToRepoMapper.class);

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;

    @Inject
    public JpdFeatureReadRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
        this(dataSource, idGenerator, new DatabaseJobRunner(), JpdRepository::new, JpdTagRepository::new);
    }

    @Override
    public Optional<org.jalrenor.mc.jpd.model.Jpd> findByJpdId(JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            Jpd entity = jpdRepositoryFactory.create(connection, idGenerator).findByJpdId(jpdId.getKey());
            // A missing row yields an empty Optional, and the tag query is then never run.
            if (entity == null) {
                return Optional.empty();
            }
            org.jalrenor.mc.jpd.model.Jpd jpd = ENTITY_MAPPER.toModel(entity);
            // The LinkedHashSet keeps the alphabetical order that the tag query returns and drops
            // repeated values.
            jpd.setTags(new LinkedHashSet<>(jpdTagRepositoryFactory.create(connection).findTagValues(jpdId.getKey())));
            return Optional.of(jpd);
        });
    }
}
