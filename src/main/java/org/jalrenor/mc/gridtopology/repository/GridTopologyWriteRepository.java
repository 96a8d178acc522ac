package org.jalrenor.mc.gridtopology.repository;

import java.util.List;

import org.jalrenor.mc.gridtopology.model.GridTopology;
import org.jalrenor.mc.gridtopology.model.GridTopologySite;
import org.jvnet.hk2.annotations.Contract;

/**
 * Writes a topology together with its sites; each call is one transaction.
 */
@Contract
public interface GridTopologyWriteRepository {

    /**
     * Returns the stored topology with its id, timestamps and sites.
     */
    GridTopology create(GridTopology topology, List<GridTopologySite> sites);

    /**
     * The topology must carry its id; its sites are replaced by the given ones.
     */
    void update(GridTopology topology, List<GridTopologySite> sites);

    /**
     * Addressed by key, not by topology id; like the other calls, one transaction.
     */
    void deleteByKey(String topologyKey);
}
