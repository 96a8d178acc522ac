/*
 * Answers bucket-model JPD lookups from the database. A lookup by string parses the id first and
 * returns empty for an unparsable value. A lookup by JpdId runs one job that loads the entity and,
 * on the same connection, derives the Artifactory status from the JPD's service nodes. The shared
 * mapper then combines entity and status. Repositories come from factories, so the package
 * constructor can supply other implementations.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.bucket.model.ArtifactoryStatus;
import org.jalrenor.mc.bucket.repository.BucketRepository;
import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class BucketRepositoryFacade implements BucketRepository {

    /**
     * Obtained once and shared by every instance; the mapping methods hold no state.
     */
    private static final BucketFeatureJpdMapper JPD_MAPPER = Mappers.getMapper(BucketFeatureJpdMapper.class);

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<JpdServiceNodeRepository> serviceNodeRepositoryFactory;

    @Autowired
    public BucketRepositoryFacade(DataSource dataSource,
                                      IdGenerator idGenerator) {
        // Wires a fresh job runner and plain repository constructors as the factories.
        this(dataSource, idGenerator, new DatabaseJobRunner(), JpdRepository::new, JpdServiceNodeRepository::new);
    }

    @Override
    public Optional<org.jalrenor.mc.bucket.model.Jpd> findJpd(JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JpdRepository jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);

            Jpd jpdEntity = jpdRepository.findByJpdId(jpdId.getKey());
            // A row without an id is treated like a missing row and yields empty.
            if (jpdEntity == null || jpdEntity.getJpdId() == null) {
                return Optional.empty();
            } else {
                try {
                    return Optional.of(JPD_MAPPER.map(jpdEntity, calculateArtifactoryStatus(connection, jpdEntity.getJpdId())));
                } catch (InvalidJpdBaseUrlException e) {
                    // An invalid stored url is wrapped as an UnrecoverableRepositoryException.
                    throw new UnrecoverableRepositoryException(e);
                }
            }
        });
    }

    @Override
    public Optional<org.jalrenor.mc.bucket.model.Jpd> findJpd(String jpdId) {
        Optional<JpdId> jpdIdOptional = JpdId.parse(jpdId);
        if (jpdIdOptional.isPresent()) {
            return findJpd(jpdIdOptional.get());
        }

        // An unparsable id is logged and reported as not found, not as an error.
        log.info("Invalid JpdId {} : ignored safely", jpdId);
        return Optional.empty();
    }

    private ArtifactoryStatus calculateArtifactoryStatus(Connection connection, Long jpdId) {
        JpdServiceNodeRepository serviceNodeRepository = serviceNodeRepositoryFactory.create(connection);
        List<JpdServiceNode> nodes = serviceNodeRepository.findByJpdIdAndServiceType(jpdId, ServiceType.ARTIFACTORY);
        // Artifactory counts as online if any of its service nodes is ONLINE. For example, OFFLINE
        // plus ONLINE gives ONLINE, and a JPD with no Artifactory nodes gives OFFLINE.
        boolean healthy = nodes.stream()
                .map(JpdServiceNode::getServiceNode)
                .anyMatch(serviceNode -> ServiceNodeState.ONLINE == serviceNode.getState());

        return healthy ? ArtifactoryStatus.ONLINE : ArtifactoryStatus.OFFLINE;
    }
}
