/*
 * Writes platform deployment records through JDBC by wrapping each operation in a DatabaseWriteJob
 * that DatabaseJobRunner runs against the DataSource. Each job's main step builds per-connection
 * repositories from the factories. Add and update paths then run every registered Extension on
 * that same connection, so tag writes belong to the same job as the deployment row. Failure
 * handlers turn repository exceptions into domain exceptions: duplicate keys become
 * JpdConflictException, and a WriteOneRepositoryException on update becomes JpdGoneException.
 * Delete uses runJob rather than runJobInTransaction and reports a topology integrity violation as
 * a conflict.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.jpd.errors.JpdConflictException;
import org.jalrenor.mc.jpd.errors.JpdGoneException;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.factory.Mappers;

import static java.lang.String.format;
import static java.util.stream.Collectors.toSet;
import static org.jalrenor.mc.common.util.CollectionUtils.isNullOrEmpty;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class JpdFeatureWriteRepositoryFacade implements JpdWriteRepository {

    /**
     * Created once through MapStruct and shared by every instance; it maps the domain Jpd both to
     * a new entity on create and, given an explicit JpdId, to the entity used for update.
     */
    private static final JpdFeatureJpdToRepoMapper ENTITY_MAPPER = Mappers.getMapper(JpdFeatureJpdToRepoMapper.class);

    DataSource dataSource;
    IdGenerator idGenerator;
    DatabaseJobRunner databaseJobRunner;
    IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    RepositoryFactory<TokenRepository> tokenRepositoryFactory;
    RepositoryFactory<JpdFeatureLifecycleLinkRepository> jpdFeatureLifecycleRepositoryFactory;
    List<Extension> extensions;

    /**
     * Passes the package-private all-args constructor a new runner and the repository constructors
     * as factories. List.of keeps the varargs order, which is the order runExtensions follows, and
     * it throws NullPointerException on a null element.
     */
    @Inject
    public JpdFeatureWriteRepositoryFacade(DataSource dataSource, IdGenerator idGenerator, Extension... extensions) {
        this(
                dataSource,
                idGenerator,
                new DatabaseJobRunner(),
                JpdRepository::new,
                TokenRepository::new,
                JpdFeatureLifecycleLinkRepository::new,
                List.of(extensions)
        );
    }

    @Override
    public void deleteByJpdId(JpdId jpdId) {
        try {
            databaseJobRunner.runJob(
                    dataSource,
                    DatabaseWriteJob.builder()
                            .name(format("Delete JPD %s", jpdId.getValue()))
                            .main(connection -> jpdRepositoryFactory.create(connection, idGenerator)
                                    .deleteByJpdId(jpdId.getKey())
                            )
                            .failureHandler(getDeleteFailureHandler(jpdId))
                            .build()
            );
        } catch (UnrecoverableRepositoryException e) {

            // The integrity violation is only recognised two causes deep: an IllegalStateException
            // whose own cause is IntegrityViolationException. Any other shape of
            // UnrecoverableRepositoryException is rethrown unchanged at the end.
            boolean isIntegrityViolation =
                    e.getCause() instanceof IllegalStateException
                            && e.getCause().getCause() instanceof IntegrityViolationException;

            if (isIntegrityViolation) {
                throw new JpdConflictException(
                        "Cannot delete JPD — it is part of a Grid topology. " +
                        "Remove it from the topology first."
                );
            }

            throw e;
        }
    }

    private DatabaseWriteJob.FailureHandler getDeleteFailureHandler(JpdId jpdId) {
        // Returns true only for WriteOneRepositoryException, which is logged at debug level, and
        // false for every other repository exception.
        return repositoryException -> {
            if (repositoryException instanceof WriteOneRepositoryException) {
                log.debug("Conflict while deleting JPD {} : ignored safely", jpdId, repositoryException);
                return true;
            }
            return false;
        };
    }

    private DatabaseWriteJob.FailureHandler getAddFailureHandler() {
        // A duplicate key throws JpdConflictException from inside the handler itself instead of
        // returning a boolean; every other exception returns false.
        return repositoryException -> {
            if (repositoryException instanceof DuplicateKeyException) {
                throw new JpdConflictException(repositoryException);
            }
            return false;
        };
    }

    private DatabaseWriteJob.FailureHandler getUpdateFailureHandler() {
        // Shared by updateJpd, updateJpdAndRemoveTokens and replaceJpdLifeCycleLink. A duplicate
        // key becomes a conflict, a WriteOneRepositoryException becomes JpdGoneException, and
        // anything else returns false.
        return repositoryException -> {
            if (repositoryException instanceof DuplicateKeyException) {
                throw new JpdConflictException(repositoryException);
            }
            if (repositoryException instanceof WriteOneRepositoryException) {
                throw new JpdGoneException(repositoryException);
            }
            return false;
        };
    }

    @Override
    public void addJpd(Jpd jpd) {
        databaseJobRunner.runJobInTransaction(
                dataSource,
                DatabaseWriteJob.builder()
                        .name(format("Create JPD %s with tags.", jpd.getName()))
                        .main(connection -> {
                            // The insert must come first: it sets the generated id on jpd, and
                            // JpdTagsExtension uses jpd.getId() to link tags.
                            addJpd(jpd, connection);
                            runExtensions(connection, jpd);
                        })
                        .failureHandler(getAddFailureHandler())
                        .build()
        );
    }

    private void addJpd(Jpd jpd, Connection connection) throws DuplicateKeyException, TransactionDeadlockException {
        // The fully qualified name picks the JDBC entity class, because the domain Jpd is imported
        // under the same simple name.
        org.jalrenor.mc.jdbc.repositories.Jpd entity = ENTITY_MAPPER.map(jpd);
        jpdRepositoryFactory.create(connection, idGenerator).create(entity);
        // Reads the id back from the entity after create, so the caller's Jpd object is changed as
        // a side effect.
        jpd.setId(entity.getJpdId());
        log.debug("JPD {} was created.", jpd.getId());
    }

    @Override
    public void updateJpd(org.jalrenor.mc.jpd.model.Jpd updatedJpd) {
        databaseJobRunner.runJobInTransaction(
                dataSource,
                DatabaseWriteJob.builder()
                        .name(format("Update %s", updatedJpd))
                        .main(connection -> {
                            updateJpd(updatedJpd, connection);
                            runExtensions(connection, updatedJpd);
                        })
                        .failureHandler(getUpdateFailureHandler())
                        .build()
        );
    }

    private void updateJpd(org.jalrenor.mc.jpd.model.Jpd updatedJpd, Connection connection) throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        // The domain id is converted with longValue(), so updatedJpd must already carry an id or
        // this throws NullPointerException before any SQL runs.
        jpdRepositoryFactory.create(connection, idGenerator).update(ENTITY_MAPPER.map(updatedJpd, JpdId.of(updatedJpd.getId().longValue())));
    }

    @Override
    public void updateJpdAndRemoveTokens(JpdBaseUrl currentUrl, Jpd updatedJpd) {
        databaseJobRunner.runJobInTransaction(
                dataSource,
                DatabaseWriteJob.builder()
                        .name(format("Update %s and delete its tokens", updatedJpd.getId()))
                        .main(connection -> {
                            updateJpd(updatedJpd, connection);
                            // Tokens are removed by the base URL from before the update, not the
                            // new one, inside the same transactional job as the row update and
                            // extensions.
                            tokenRepositoryFactory.create(connection).deleteByJpdBaseUrl(currentUrl.getRawValue());
                            runExtensions(connection, updatedJpd);
                        })
                        .failureHandler(getUpdateFailureHandler())
                        .build()
        );
    }

    @Override
    public void replaceJpdLifeCycleLink(JpdId jpdId, LifecycleLinkResult lifecycleLinkResult) {
        databaseJobRunner.runJobInTransaction(
                dataSource,
                DatabaseWriteJob.builder()
                        .name(format("Replace lifecycle link data of %s", jpdId))
                        .main(connection ->
                                jpdFeatureLifecycleRepositoryFactory.create(connection)
                                        .replace(jpdId, lifecycleLinkResult)
                        )
                        .failureHandler(getUpdateFailureHandler())
                        .build()
        );
    }

    /**
     * Extensions run in list order on the shared connection, and the first one that throws stops
     * the rest.
     */
    private void runExtensions(Connection connection, Jpd updatedJpd) throws RepositoryException {
        for (Extension e : extensions) {
            e.run(connection, updatedJpd);
        }
    }

    @FunctionalInterface
    public interface Extension {

        void run(Connection connection, Jpd jpd) throws RepositoryException;
    }

    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class JpdTagsExtension implements Extension {

        RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
        RepositoryFactory<TagRepository> tagRepositoryFactory;

        public JpdTagsExtension() {
            this(JpdTagRepository::new, TagRepository::new);
        }

        @Override
        public void run(Connection connection, Jpd updatedJpd) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
            TagRepository tagRepository = tagRepositoryFactory.create(connection);
            createTagsIfNeeded(tagRepository, updatedJpd);
            replaceTags(connection, tagRepository, updatedJpd);
        }

        private void replaceTags(
                Connection connection, TagRepository tagRepository, Jpd jpd
        ) throws IntegrityViolationException, DuplicateKeyException, TransactionDeadlockException {
            JpdTagRepository jpdTagRepository = jpdTagRepositoryFactory.create(connection);
            // Runs after createTagsIfNeeded, so the lookup returns both tags that already existed
            // and ones created just now.
            List<Tag> tags = tagRepository.findByValues(jpd.getTags());
            // Deleting every link and then attaching the found tags replaces the whole set; links
            // to tags no longer listed are dropped.
            jpdTagRepository.delete(jpd.getId());
            jpdTagRepository.attach(jpd.getId(), tags);
        }

        void createTagsIfNeeded(TagRepository tagRepository, Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
            // A null or empty tag collection creates nothing. replaceTags still runs afterwards
            // with that same collection.
            if (isNullOrEmpty(jpd.getTags())) {
                return;
            }
            // Example: tags {a, b, c} with only b stored gives existingTags {b}, so tagsToCreate
            // becomes {a, c} and two create calls follow.
            Set<String> existingTags = tagRepository.findByValues(jpd.getTags()).stream().map(Tag::getValue).collect(toSet());
            Set<String> tagsToCreate = new HashSet<>(jpd.getTags());
            tagsToCreate.removeAll(existingTags);
            for (String tagValue : tagsToCreate) {
                tagRepository.create(Tag.builder().value(tagValue).build());
            }
            // Also logs when nothing was created; the joined list is then empty.
            log.debug("Created tags: '{}'", String.join(",", tagsToCreate));
        }
    }
}
