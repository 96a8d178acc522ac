/*
 * Serves the topology read contract from JDBC by running each call as one job on the data source
 * through the job runner. Inside a job, the factories build topology and site repositories bound
 * to that job's connection and the shared id generator. Row entities are then converted to model
 * objects. Lookups that return topologies also load each topology's sites by its id and attach
 * them in mapWithSites. No state is kept between calls beyond the injected collaborators.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.gridtopology.model.GridTopologyStats;
import org.jalrenor.mc.gridtopology.repository.GridTopologyReadRepository;

/**
 * Facade implementation for GridTopologyReadRepository.
 * Creates fresh repository instances on each job's connection.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class GridTopologyFeatureReadRepositoryFacade implements GridTopologyReadRepository {

  private static final GridTopologyFeatureMapper MAPPER = GridTopologyFeatureMapper.INSTANCE;

  private final DataSource dataSource;
  private final IdGenerator idGenerator;
  private final DatabaseJobRunner databaseJobRunner;
  /**
   * Each factory takes a connection and the id generator. The injected constructor supplies the
   * repositories' own constructors here.
   */
  private final IdGeneratingRepositoryFactory<GridTopologyRepository> topologyRepositoryFactory;
  private final IdGeneratingRepositoryFactory<GridTopologySiteRepository> siteRepositoryFactory;

  @Inject
  public GridTopologyFeatureReadRepositoryFacade(DataSource dataSource, IdGenerator idGenerator) {
    // The arguments follow the declaration order of the final instance fields, because Lombok
    // builds the package-level constructor from them in that order. Reordering those fields would
    // break this call.
    this(dataSource, idGenerator, new DatabaseJobRunner(), GridTopologyRepository::new, GridTopologySiteRepository::new);
  }

  @Override
  public GridTopologyStats getStats() {
    // Both counts are read inside a single job, so one call to getStats runs one job, not two.
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository topologyRepository = topologyRepositoryFactory.create(connection, idGenerator);
      GridTopologySiteRepository siteRepository = siteRepositoryFactory.create(connection, idGenerator);
      return GridTopologyStats.builder()
        .topologyCount(topologyRepository.getTopologyCount())
        .siteCount(siteRepository.getSiteCount())
        .build();
    });
  }

  @Override
  public List<org.jalrenor.mc.gridtopology.model.GridTopology> findAll() {
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository repository = topologyRepositoryFactory.create(connection, idGenerator);
      GridTopologySiteRepository siteRepository = siteRepositoryFactory.create(connection, idGenerator);
      // Sites are loaded per topology. With three topologies, findByTopologyId runs three times on
      // this connection.
      return repository.findAll().stream()
        .map(entity -> mapWithSites(entity, siteRepository))
        .collect(Collectors.toList());
    });
  }

  @Override
  public Optional<org.jalrenor.mc.gridtopology.model.GridTopology> findById(Long topologyId) {
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository repository = topologyRepositoryFactory.create(connection, idGenerator);
      GridTopology entity = repository.findById(topologyId);
      // The entity repository reports a miss as null. That null becomes an empty Optional before
      // any site repository is created.
      if (entity == null) {
        return Optional.empty();
      }
      GridTopologySiteRepository siteRepository = siteRepositoryFactory.create(connection, idGenerator);
      return Optional.of(mapWithSites(entity, siteRepository));
    });
  }

  @Override
  public Optional<org.jalrenor.mc.gridtopology.model.GridTopology> findByKey(String topologyKey) {
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository repository = topologyRepositoryFactory.create(connection, idGenerator);
      GridTopology entity = repository.findByKey(topologyKey);
      if (entity == null) {
        return Optional.empty();
      }
      GridTopologySiteRepository siteRepository = siteRepositoryFactory.create(connection, idGenerator);
      return Optional.of(mapWithSites(entity, siteRepository));
    });
  }

  @Override
  public boolean exists(Long topologyId) {
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository repository = topologyRepositoryFactory.create(connection, idGenerator);
      return repository.exists(topologyId);
    });
  }

  @Override
  public boolean existsByKey(String topologyKey) {
    return databaseJobRunner.runJob(dataSource, connection -> {
      GridTopologyRepository repository = topologyRepositoryFactory.create(connection, idGenerator);
      return repository.existsByKey(topologyKey);
    });
  }

  /**
   * Maps the entity first, then sets the model's sites to those found under the entity's topology
   * id. An empty site result gives the model an empty list. The site repository must belong to the
   * same job's connection.
   */
  private org.jalrenor.mc.gridtopology.model.GridTopology mapWithSites(GridTopology entity, GridTopologySiteRepository siteRepository) {
    org.jalrenor.mc.gridtopology.model.GridTopology model = MAPPER.mapToModel(entity);
    List<org.jalrenor.mc.gridtopology.model.GridTopologySite> sites = siteRepository.findByTopologyId(entity.getTopologyId()).stream()
      .map(MAPPER::mapSiteToModel)
      .collect(Collectors.toList());
    model.setSites(sites);
    return model;
  }
}
