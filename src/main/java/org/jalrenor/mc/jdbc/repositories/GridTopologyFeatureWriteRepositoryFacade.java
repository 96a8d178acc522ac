/*
 * Each operation maps the model to row beans, then hands a DatabaseWriteJob to DatabaseJobRunner
 * in transaction mode. Inside the job, the topology row is written before its sites so the sites
 * can take its topologyId. Failure handlers turn known repository exceptions into feature
 * exceptions thrown after the rollback. runInTransaction turns a wrapped integrity violation into
 * a 400 BadRequestException, and anything else leaves as UnrecoverableRepositoryException.
 * Repositories are built per connection through the two factories.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.gridtopology.errors.GridTopologyConflictException;
import org.jalrenor.mc.gridtopology.errors.GridTopologyNotFoundException;
import org.jalrenor.mc.gridtopology.repository.GridTopologyWriteRepository;

import static java.lang.String.format;

/**
 * Writes a topology and its sites in one transaction per call.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class GridTopologyFeatureWriteRepositoryFacade implements GridTopologyWriteRepository {

    /**
     * Shared mapper, used from every operation.
     */
    private static final GridTopologyFeatureMapper MAPPER = GridTopologyFeatureMapper.INSTANCE;

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * The factories bind repositories to the job's connection; the injected constructor passes the
     * repositories' own constructors.
     */
    private final IdGeneratingRepositoryFactory<GridTopologyRepository> topologyRepositoryFactory;
    private final IdGeneratingRepositoryFactory<GridTopologySiteRepository> siteRepositoryFactory;

    @Inject
    public GridTopologyFeatureWriteRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
        this(dataSource, idGenerator, new DatabaseJobRunner(), GridTopologyRepository::new, GridTopologySiteRepository::new);
    }

    @Override
    public org.jalrenor.mc.gridtopology.model.GridTopology create(
            org.jalrenor.mc.gridtopology.model.GridTopology topology,
            List<org.jalrenor.mc.gridtopology.model.GridTopologySite> sites) {
        // Mapping runs before any connection is taken.
        GridTopology entity = MAPPER.mapToEntity(topology);
        List<GridTopologySite> siteEntities = toEntities(sites);
        runInTransaction(DatabaseWriteJob.builder()
                .name(format("Create grid topology %s", topology.getKey()))
                .main(connection -> {
                    // Sites take entity.getTopologyId() as it stands after this insert, so the
                    // topology must be created first.
                    topologyRepositoryFactory.create(connection, idGenerator).create(entity);
                    siteEntities.forEach(site -> site.setTopologyId(entity.getTopologyId()));
                    siteRepositoryFactory.create(connection, idGenerator).createAll(siteEntities);
                })
                .failureHandler(repositoryException -> {
                    // A duplicate key from either insert is reported as a clash on key or name.
                    // The handler runs after the rollback, and its runtime exception leaves the
                    // runner unwrapped.
                    if (repositoryException instanceof DuplicateKeyException) {
                        throw new GridTopologyConflictException(format("A topology with key '%s' or name '%s' already exists",
                                topology.getKey(), topology.getName()));
                    }
                    // Any other repository failure becomes an UnrecoverableRepositoryException in
                    // the runner.
                    return false;
                })
                .build());
        // Built from the entity after the job, so any id the insert set shows in the result; sites
        // are attached separately because mapToModel ignores them.
        org.jalrenor.mc.gridtopology.model.GridTopology created = MAPPER.mapToModel(entity);
        created.setSites(siteEntities.stream().map(MAPPER::mapSiteToModel).collect(Collectors.toList()));
        return created;
    }

    @Override
    public void update(org.jalrenor.mc.gridtopology.model.GridTopology topology,
                       List<org.jalrenor.mc.gridtopology.model.GridTopologySite> sites) {
        GridTopology entity = MAPPER.mapToEntity(topology);
        List<GridTopologySite> siteEntities = toEntities(sites);
        runInTransaction(DatabaseWriteJob.builder()
                .name(format("Update grid topology %s", topology.getKey()))
                .main(connection -> {
                    GridTopologySiteRepository siteRepository = siteRepositoryFactory.create(connection, idGenerator);
                    // If no topology row matches, the WriteOneRepositoryException is reported
                    // below as not found, and the rollback undoes any site changes.
                    topologyRepositoryFactory.create(connection, idGenerator).update(entity);
                    // Sites are replaced as a whole by the ones of the request.
                    siteRepository.deleteByTopologyId(entity.getTopologyId());
                    // Every new site is linked to the topology's id, whatever topologyId the
                    // request carried.
                    siteEntities.forEach(site -> site.setTopologyId(entity.getTopologyId()));
                    siteRepository.createAll(siteEntities);
                })
                .failureHandler(repositoryException -> {
                    // Reported as a name clash.
                    if (repositoryException instanceof DuplicateKeyException) {
                        throw new GridTopologyConflictException(format("A topology named '%s' already exists", topology.getName()));
                    }
                    // Any write in this job that did not change exactly one row is reported as the
                    // topology being not found; for example, an update that matches zero rows.
                    if (repositoryException instanceof WriteOneRepositoryException) {
                        throw new GridTopologyNotFoundException(
                                format("Grid topology with key '%s' was not found.", topology.getKey()));
                    }
                    return false;
                })
                .build());
    }

    @Override
    public void deleteByKey(String topologyKey) {
        runInTransaction(DatabaseWriteJob.builder()
                .name(format("Delete grid topology %s", topologyKey))
                .main(connection -> {
                    GridTopologyRepository topologyRepository = topologyRepositoryFactory.create(connection, idGenerator);
                    // findByKey gives null for an unknown key, so deleting a missing topology is a
                    // silent no-op.
                    GridTopology entity = topologyRepository.findByKey(topologyKey);
                    if (entity == null) {
                        return;
                    }
                    // Sites are deleted first, so no site row still points at the topology when
                    // the topology is deleted.
                    siteRepositoryFactory.create(connection, idGenerator).deleteByTopologyId(entity.getTopologyId());
                    topologyRepository.deleteById(entity.getTopologyId());
                })
                // A topology deleted meanwhile is already gone.
                .failureHandler(repositoryException -> repositoryException instanceof WriteOneRepositoryException)
                .build());
    }

    /**
     * Returns a new mutable list; an empty list maps to an empty list, and a null list throws
     * NullPointerException.
     */
    private List<GridTopologySite> toEntities(List<org.jalrenor.mc.gridtopology.model.GridTopologySite> sites) {
        return sites.stream().map(MAPPER::mapSiteToEntity).collect(Collectors.toList());
    }

    private void runInTransaction(DatabaseWriteJob job) {
        try {
            databaseJobRunner.runJobInTransaction(dataSource, job);
        } catch (UnrecoverableRepositoryException e) {
            // A site naming a JPD that is not stored fails the foreign key; the repositories wrap
            // that integrity violation in an IllegalStateException.
            if (e.getCause() instanceof IllegalStateException
                    && e.getCause().getCause() instanceof IntegrityViolationException) {
                // JAX-RS answers this with a 400 response; the original exception stays attached
                // as the cause.
                throw new BadRequestException("A site refers to an unknown JPD.", e);
            }
            // Every other failure leaves unchanged.
            throw e;
        }
    }
}
