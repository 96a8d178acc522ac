/*
 * MapStruct mapper that turns repository PDN usage records into the UI response types. The default
 * composite map assembles the response from the summary and each per-JPD entry. The abstract
 * conversions are implemented by PdnMonitoringMapperImpl, which calls the default ServiceId and
 * JpdId converters for those fields.
 */
package org.jalrenor.mc.system.ui;

import static java.util.stream.Collectors.toList;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.JpdPdnUsage;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Month;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Summary;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.Year;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceId;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface PdnMonitoringMapper {

    /**
     * Shared instance obtained from MapStruct's factory; the resource uses it for every request.
     */
    PdnMonitoringMapper INSTANCE = Mappers.getMapper(PdnMonitoringMapper.class);

    default PdnUsageResponse map(Collection<JpdPdnUsage> report, Summary summary) {
        // Entries keep the iteration order of the given collection.
        var jpds =  report.stream()
                .map(this::map)
                .collect(toList());
        return new PdnUsageResponse(map(summary), jpds);
    }

    PdnUsageResponse.Summary map(Summary summary);

    /**
     * The source field name differs from the response's serviceId, so it is mapped explicitly.
     */
    @Mapping(target = "serviceId", source = "artifactoryServiceId")
    PdnUsageResponse.Jpd map(JpdPdnUsage report);

    /**
     * The id must not be null; the Jpd conversion calls this without a null check.
     */
    default String map(@Nonnull ServiceId serviceId) {
        return serviceId.getFormattedString();
    }

    default String map(@Nonnull JpdId jpdId) {
        return jpdId.getValue();
    }

    PdnUsageResponse.Month map(Month month);

    PdnUsageResponse.Year map(Year year);
}
