/*
 * Read-only lookup contract for grid topologies, marked as an HK2 contract so implementations can
 * be injected; single lookups return Optional, and existence checks return booleans.
 */
package org.jalrenor.mc.gridtopology.repository;

import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.gridtopology.model.GridTopology;
import org.jalrenor.mc.gridtopology.model.GridTopologyStats;
import org.jvnet.hk2.annotations.Contract;

@Contract
public interface GridTopologyReadRepository {
  GridTopologyStats getStats();

  List<GridTopology> findAll();

  Optional<GridTopology> findById(Long topologyId);

  Optional<GridTopology> findByKey(String topologyKey);

  boolean exists(Long topologyId);

  boolean existsByKey(String topologyKey);
}
