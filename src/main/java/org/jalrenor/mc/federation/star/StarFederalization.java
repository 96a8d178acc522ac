/*
 * Changes the shared configs map in place. apply finds the source by name and each target by JpdId
 * in the jpds map, and it expects a config entry for every JPD in that map. Calling apply again is
 * meant to converge: stale inbound mappings and same-named servers are removed before the new ones
 * are added.
 */
package org.jalrenor.mc.federation.star;

import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.federation.FederationConfig;
import org.jalrenor.mc.federation.FederationConfig.Outbound;
import org.jalrenor.mc.federation.FederationConfig.Server;
import org.jalrenor.mc.federation.FederationConfig.ServiceIdMapping;
import org.jalrenor.mc.federation.model.FederalizableJpd;

/**
 * Rewrites the new configurations, keyed by JPD name, into a star: the source syncs out to every
 * target, each target maps the source's Access service id inbound, and any other JPD collected
 * drops its inbound mapping from the source.
 */
@RequiredArgsConstructor
public class StarFederalization {
    /**
     * Registered JPDs keyed by name; the source is read by its name, and targets are found by
     * scanning the values for a matching JpdId.
     */
    private final Map<String, FederalizableJpd> jpds;
    private final Map<String, FederationConfig> configs;

    public void apply(StarTopologySetup setup) {
        FederalizableJpd source = jpds.get(setup.getSource().getName());
        Outbound outbound = configs.get(source.getName()).getFederation().getOutbound();
        // The source's entity types are replaced with a fresh TreeSet copy of the setup's, so
        // later changes to the setup's set do not reach the config.
        outbound.setEntityTypesToSync(new TreeSet<>(setup.getEntityTypesToSync()));

        // Runs before any target is touched. Every non-source JPD drops inbound mappings from the
        // source's Access service id, so JPDs left out of the target list stop accepting it, and
        // targets end up with exactly the one mapping added below. Equality compares jpdId only.
        jpds.values().stream()
                .filter(jpd -> !jpd.equals(source))
                .forEach(jpd -> configs.get(jpd.getName()).getFederation().getInbound().getServiceIdMapping()
                        .removeIf(mapping -> mapping.getFrom().equals(source.getAccessServiceId())));

        // Targets with a null id are skipped. An id not found among jpds throws
        // NoSuchElementException from orElseThrow, and targets earlier in the list have already
        // been changed by then.
        setup.getTargets().stream()
                .map(StarTopologySetup.Instance::getId)
                .filter(Objects::nonNull)
                .map(id -> jpds.values().stream().filter(jpd -> jpd.getJpdId().equals(id)).findFirst().orElseThrow())
                .forEach(target -> {
                    // Removing any server with the same name first keeps one server entry per
                    // target when the star is applied again.
                    outbound.getServers().removeIf(server -> server.getName().equals(target.getAccessServiceId()));
                    outbound.getServers().add(new Server(target.getAccessServiceId(), target.getFederationUrl().toString(),
                            new TreeSet<>(setup.getEntityTypesToSync()), setup.getPermissionFilters()));
                    configs.get(target.getName()).getFederation().getInbound().getServiceIdMapping()
                            .add(new ServiceIdMapping(source.getAccessServiceId(), target.getAccessServiceId()));
                });
    }
}
