/*
 * Serves grid topology operations by turning request objects into repository calls and stored
 * topologies into responses. Reads and existence checks go through the read repository. Create,
 * update and delete reach the write repository only after those checks pass. Create and update
 * both build the full site list from the request, passing each site's jpdId through JpdIdHelper
 * and storing the returned key.
 */
package org.jalrenor.mc.gridtopology;

import static org.jalrenor.mc.gridtopology.pub.v1.GridTopologyResponseMapper.RESPONSE_MAPPER;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.gridtopology.errors.GridTopologyConflictException;
import org.jalrenor.mc.gridtopology.errors.GridTopologyNotFoundException;
import org.jalrenor.mc.gridtopology.model.GridTopology;
import org.jalrenor.mc.gridtopology.model.GridTopologySite;
import org.jalrenor.mc.gridtopology.model.GridTopologyStats;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyRequest;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyResponse;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyUpdateRequest;
import org.jalrenor.mc.gridtopology.pub.v1.TopologyStatsResponse;
import org.jalrenor.mc.gridtopology.repository.GridTopologyReadRepository;
import org.jalrenor.mc.gridtopology.repository.GridTopologyWriteRepository;
import org.jalrenor.mc.jpd.utils.JpdIdHelper;

@Slf4j
@AllArgsConstructor
public class GridTopologyResourceController {

    /**
     * Doubled single quotes are MessageFormat escapes for a literal quote, so key east yields Grid
     * topology with key 'east' was not found.; a lone quote would suppress the {0} substitution.
     */
    private static final String TOPOLOGY_NOT_FOUND = "Grid topology with key ''{0}'' was not found.";

    private final GridTopologyReadRepository readRepository;
    private final GridTopologyWriteRepository writeRepository;

    public TopologyStatsResponse getStats() {
        // gridEnabled is derived by GridTopologyStats and is true only when topologyCount is above
        // zero.
        GridTopologyStats stats = readRepository.getStats();
        return TopologyStatsResponse.builder()
                .topologyCount(stats.getTopologyCount())
                .siteCount(stats.getSiteCount())
                .gridEnabled(stats.isGridEnabled())
                .build();
    }

    public List<GridTopologyResponse> getAll() {
        // Each stored topology is mapped in list order; an empty repository result gives an empty
        // list.
        return readRepository.findAll().stream()
                .map(RESPONSE_MAPPER::map)
                .collect(Collectors.toList());
    }

    public GridTopologyResponse getByKey(String topologyKey) {
        GridTopology topology = readRepository.findByKey(topologyKey)
                .orElseThrow(() -> new GridTopologyNotFoundException(
                        MessageFormat.format(TOPOLOGY_NOT_FOUND, topologyKey)));
        return RESPONSE_MAPPER.map(topology);
    }

    public GridTopologyResponse create(GridTopologyRequest request) {
        // The duplicate check runs before any model is built, so a taken key fails with a conflict
        // without reaching the write repository.
        if (readRepository.existsByKey(request.getKey())) {
            throw new GridTopologyConflictException("Topology with key '" + request.getKey() + "' already exists");
        }
        GridTopology topology = GridTopology.builder()
                .key(request.getKey())
                .name(request.getName())
                .description(request.getDescription())
                .customData(request.getCustomData())
                .build();
        // Sites keep request order; an exception from requireValidJpdId is thrown while
        // collecting, before writeRepository.create is called.
        List<GridTopologySite> sites = request.getSites().stream()
                .map(siteRequest -> GridTopologySite.builder()
                        .jpdId(JpdIdHelper.requireValidJpdId(siteRequest.getJpdId()).getKey())
                        .customData(siteRequest.getCustomData())
                        .build())
                .collect(Collectors.toList());
        // The response is mapped from the object the write repository returns, not from the
        // locally built topology.
        GridTopology created = writeRepository.create(topology, sites);
        return RESPONSE_MAPPER.map(created);
    }

    public void update(String topologyKey, GridTopologyUpdateRequest request) {
        GridTopology existing = readRepository.findByKey(topologyKey)
                .orElseThrow(() -> new GridTopologyNotFoundException(
                        MessageFormat.format(TOPOLOGY_NOT_FOUND, topologyKey)));
        // These three fields are overwritten on the loaded object even when the request value is
        // null; the key is left unchanged.
        existing.setName(request.getName());
        existing.setDescription(request.getDescription());
        existing.setCustomData(request.getCustomData());
        // The whole site list is rebuilt from the request and handed to the repository alongside
        // the modified topology.
        List<GridTopologySite> sites = request.getSites().stream()
                .map(siteRequest -> GridTopologySite.builder()
                        .jpdId(JpdIdHelper.requireValidJpdId(siteRequest.getJpdId()).getKey())
                        .customData(siteRequest.getCustomData())
                        .build())
                .collect(Collectors.toList());
        writeRepository.update(existing, sites);
    }

    public void delete(String topologyKey) {
        // Checking first means a missing key raises not found before deleteByKey is reached.
        if (!readRepository.existsByKey(topologyKey)) {
            throw new GridTopologyNotFoundException(
                    MessageFormat.format(TOPOLOGY_NOT_FOUND, topologyKey));
        }
        writeRepository.deleteByKey(topologyKey);
    }
}
