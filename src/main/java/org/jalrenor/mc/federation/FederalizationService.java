/*
 * Steps for federation setups, in the order they depend on each other: look up the stored JPDs by
 * id, check each has an Access service id, pull each JPD's configuration into a map keyed by JPD
 * name, change the new copies, then push only those that differ from what was pulled. Failures
 * before pushing are added to the report and thrown as FederationConfigInterruptedException; push
 * failures are only reported. The report and the infos map are passed in and filled as the steps
 * run.
 */
package org.jalrenor.mc.federation;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.federation.FederationConfigDto;
import org.jalrenor.mc.federation.access.FederationConfigDtoTranslator;
import org.jalrenor.mc.federation.model.FederalizableJpd;
import org.jalrenor.mc.federation.repository.FederalizableJpdRepository;
import org.jalrenor.mc.federation.ui.SetupOperationResultDto;
import org.jalrenor.mc.federation.ui.SetupReportDto;
import org.jalrenor.primitives.JpdId;

/**
 * Base of the federation setups: collects the JPDs and their configurations (pulled, and a copy
 * to rewrite), checks they can federate, and pushes the configurations that changed.
 */
@Slf4j
public abstract class FederalizationService {
    protected final FederalizableJpdRepository federalizableJpdRepository;
    protected final FederationClientSupplier federationClientSupplier;

    protected FederalizationService(FederalizableJpdRepository federalizableJpdRepository,
                                    FederationClientSupplier federationClientSupplier) {
        this.federalizableJpdRepository = federalizableJpdRepository;
        this.federationClientSupplier = federationClientSupplier;
    }

    protected Map<JpdId, FederalizableJpd> collectJpds(List<JpdId> jpdIds) throws JpdGoneException {
        // Insertion order follows jpdIds, so later steps see the JPDs as requested; a repeated id
        // keeps one entry.
        Map<JpdId, FederalizableJpd> result = new LinkedHashMap<>();
        for (JpdId jpdId : jpdIds) {
            // The first unknown id aborts with JpdGoneException, and ids after it are not looked
            // up.
            FederalizableJpd jpd = federalizableJpdRepository.findByJpdId(jpdId)
                    .orElseThrow(() -> new JpdGoneException(MessageFormat.format("JPD {0} not found", jpdId.getValue())));
            result.put(jpdId, jpd);
        }
        return result;
    }

    /**
     * Configurations name each JPD by its Access service id, so a JPD whose Access service is not
     * known yet cannot be federated.
     */
    protected void checkCircleOfTrust(FederalizableJpd source, Collection<FederalizableJpd> others, SetupReportDto report)
            throws FederationConfigInterruptedException {
        // Source first, then the others, so the message lists names in that order, e.g. No Access
        // service known for a, c.
        List<String> unknown = Stream.concat(Stream.of(source), others.stream())
                .filter(jpd -> jpd.getAccessServiceId() == null)
                .map(FederalizableJpd::getName)
                .toList();
        if (!unknown.isEmpty()) {
            String message = MessageFormat.format("No Access service known for {0}", String.join(", ", unknown));
            // The error goes into the report before the throw, so a caller that catches the
            // exception still has it to show.
            report.getOperations().add(SetupOperationResultDto.createError(message));
            throw new FederationConfigInterruptedException(message);
        }
    }

    protected Collection<FederalizableJpd> exclude(Collection<FederalizableJpd> jpds, FederalizableJpd excluded) {
        // Removes every element equal to excluded, not just the first, and returns a new list; the
        // input is unchanged.
        return jpds.stream().filter(jpd -> !jpd.equals(excluded)).collect(Collectors.toList());
    }

    /**
     * Pulls the configuration of each JPD not collected yet; one that cannot be read stops the setup.
     */
    protected void collectFederationConfigs(Collection<FederalizableJpd> jpds, Map<String, FederationInfos> infos,
                                            SetupReportDto report) throws FederationConfigInterruptedException {
        for (FederalizableJpd jpd : jpds) {
            // Keyed by JPD name: an entry already present, or a second JPD with the same name, is
            // not pulled again.
            if (infos.containsKey(jpd.getName())) {
                continue;
            }
            try {
                FederationConfigDto dto = federationClientSupplier.get(jpd.getBaseUrl()).pullFederationConfig();
                // Translating twice yields two separately built models, oldConfig to compare
                // against and newConfig to change.
                infos.put(jpd.getName(), new FederationInfos(jpd, dto,
                        FederationConfigDtoTranslator.toServiceObj(dto), FederationConfigDtoTranslator.toServiceObj(dto)));
            } catch (RuntimeException e) {
                String message = MessageFormat.format("Could not get configuration from {0}: {1}", jpd.getName(), e.getMessage());
                log.warn(message, e);
                report.getOperations().add(SetupOperationResultDto.createError(message));
                // Configurations pulled before the failure stay in infos, and nothing has been
                // pushed yet.
                throw new FederationConfigInterruptedException(message, e);
            }
        }
    }

    protected Map<String, FederalizableJpd> extractFederalizableJpds(Map<String, FederationInfos> infos) {
        // Both extractors copy into a LinkedHashMap that keeps the iteration order of infos.
        Map<String, FederalizableJpd> result = new LinkedHashMap<>();
        infos.forEach((name, info) -> result.put(name, info.getJpd()));
        return result;
    }

    protected Map<String, FederationConfig> extractNewConfigs(Map<String, FederationInfos> infos) {
        Map<String, FederationConfig> result = new LinkedHashMap<>();
        infos.forEach((name, info) -> result.put(name, info.getNewConfig()));
        return result;
    }

    /**
     * A failed push is reported and the others still go out.
     */
    protected void pushModifiedConfigs(SetupReportDto report, Map<String, FederationInfos> infos) {
        // Relies on FederationConfig equality: an unchanged configuration is skipped and leaves no
        // report entry.
        infos.values().stream()
                .filter(info -> !info.getNewConfig().equals(info.getOldConfig()))
                .forEach(info -> {
                    String name = info.getJpd().getName();
                    try {
                        federationClientSupplier.get(info.getJpd().getBaseUrl())
                                .pushFederationConfig(FederationConfigDtoTranslator.toDto(info.getNewConfig()));
                        // Each successful push adds one success entry naming the JPD.
                        report.getOperations().add(SetupOperationResultDto.createSuccess(
                                MessageFormat.format("Federation configuration of {0} updated", name)));
                    } catch (RuntimeException e) {
                        String message = MessageFormat.format("Could not push configuration to {0}: {1}", name, e.getMessage());
                        log.warn(message, e);
                        report.getOperations().add(SetupOperationResultDto.createError(message));
                    }
                });
    }
}
