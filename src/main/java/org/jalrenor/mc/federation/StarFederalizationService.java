/*
 * Applies a star topology by resolving the source and target instances, checking trust between
 * them and gathering their current and new federation configs. It then rebuilds the source's
 * outbound side before the star logic runs and all changed configs are pushed. Outbound servers of
 * the source that match a known instance also have their configs collected so the link can change
 * on both ends. Servers that match no instance are kept.
 */
package org.jalrenor.mc.federation;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.federation.FederationConfig.Outbound;
import org.jalrenor.mc.federation.FederationConfig.Server;
import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;
import org.jalrenor.mc.federation.star.StarFederalization;
import org.jalrenor.mc.federation.star.StarTopologySetup;
import org.jalrenor.mc.federation.ui.SetupOperationResultDto;
import org.jalrenor.mc.federation.ui.SetupReportDto;
import org.jalrenor.primitives.JpdId;

@Slf4j
public class StarFederalizationService extends FederalizationService {

    @Inject
    public StarFederalizationService(FederalizableJpdRepository federalizableJpdRepository, FederationClientSupplier federationClientSupplier) {
        super(federalizableJpdRepository, federationClientSupplier);
    }

    /**
     * Configs, including those of old targets, are gathered into infos before the source's
     * outbound is reset, because StarFederalization works on the new configs extracted from infos.
     */
    @SuppressWarnings("java:S3776")
    public void applyStar(StarTopologySetup starSetup, SetupReportDto report)
            throws FederationConfigInterruptedException {

        Map<JpdId, FederalizableJpd> instances = collectJpds(starSetup, report);

        FederalizableJpd sourceInstance = instances.get(starSetup.getSource().getId());
        checkCircleOfTrust(sourceInstance, exclude(instances.values(), sourceInstance), report);
        // Insertion-ordered map; the source's entry is read back by the source's name below.
        Map<String, FederationInfos> infos = new LinkedHashMap<>();
        collectFederationConfigs(instances.values(), infos, report);

        FederationConfig sourceConfig = infos.get(starSetup.getSource().getName()).getNewConfig();

        // E.g. outbound servers A (a known instance) and X (no match): A's config is added to
        // infos, X lands here.
        List<Server> preservedUnknownServers = new ArrayList<>();
        for (Server s : sourceConfig.getFederation().getOutbound().getServers()) {
            Optional<FederalizableJpd> oldTargetInstance = federalizableJpdRepository.findByAccessServiceIdOrCustomJpdUrl(s.getName(), CustomJpdUrlHelper.of(s.getUrl()));
            if (oldTargetInstance.isPresent()) {
                // need to apply the change on the other end
                // need to collect old and new config
                collectFederationConfigs(Collections.singleton(oldTargetInstance.get()), infos, report);
            } else {
                preservedUnknownServers.add(s);
            }
        }

        Set<String> preservedNames = preservedUnknownServers.stream()
                .map(Server::getName)
                .collect(Collectors.toSet());

        FederationConfigDto sourceConfigDto = infos.get(starSetup.getSource().getName()).getDtoConfig();
        // Cuts the DTO's outbound down to the preserved servers and nulls its entity types;
        // skipped when outbound or its server list is absent.
        if (sourceConfigDto.getFederation().getOutbound() != null && sourceConfigDto.getFederation().getOutbound().getServers() != null) {
            sourceConfigDto.getFederation().getOutbound().getServers()
                    .removeIf(s -> !preservedNames.contains(s.getName()));
            sourceConfigDto.getFederation().getOutbound().setEntityTypesToSync(null);
        }

        // A fresh Outbound resets entity types to all and holds only unknown servers, so known
        // targets reappear only if the star step adds them.
        Outbound rebuiltOutbound = new Outbound();
        rebuiltOutbound.getServers().addAll(preservedUnknownServers);
        sourceConfig.getFederation().setOutbound(rebuiltOutbound);


        StarFederalization star = new StarFederalization(extractFederalizableJpds(infos), extractNewConfigs(infos));
        star.apply(starSetup);

        pushModifiedConfigs(report, infos);
    }

    /**
     * Builds the id list with the source first, then each target that has an id, in setup order;
     * targets without an id only add a warning to the report.
     */
    private Map<JpdId, FederalizableJpd> collectJpds(StarTopologySetup setup, SetupReportDto report) throws JpdGoneException {
        List<JpdId> instanceIds = new ArrayList<>();
        instanceIds.add(setup.getSource().getId());
        // warn about targets with no id
        setup.getTargets().stream()
                .filter(t -> t.getId() == null)
                .forEach(t -> report.getOperations().add(SetupOperationResultDto.createWarning(String.format("Ignoring unknown target %s", t.getUrl()))));
        // add ids from the other targets
        setup.getTargets().stream()
                .filter(t -> t.getId() != null)
                .forEach(t -> instanceIds.add(t.getId()));

        return collectJpds(instanceIds);
    }
}
