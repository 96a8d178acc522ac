/*
 * Declares the MapStruct conversions from the repository's usage rows and summary to the API
 * response types. The default map converts each row and the summary and combines them, while the
 * implementation class supplies the abstract methods and calls the String converters for ServiceId
 * and JpdId fields.
 */
package org.jalrenor.mc.system.internal;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository;
import org.jalrenor.mc.jdbc.repositories.UberPdnUsageRepository.JpdPdnUsage;
import org.jalrenor.mc.system.internal.PdnUsageResponse.Jpd;
import org.jalrenor.mc.system.internal.PdnUsageResponse.Month;
import org.jalrenor.mc.system.internal.PdnUsageResponse.Summary;
import org.jalrenor.mc.system.internal.PdnUsageResponse.Year;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceId;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * Converts internal pdn data types to the internal usage API response.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface PdnMonitoringMapper {

    /**
     * Mappers.getMapper loads the implementation whose name is this interface's name with an Impl
     * suffix, in the same package.
     */
    PdnMonitoringMapper INSTANCE = Mappers.getMapper(PdnMonitoringMapper.class);

    /**
     * Rows keep their order, and an empty collection yields an empty jpds list. A null summary
     * maps to null, which fails the response's non-null check on summary.
     */
    default PdnUsageResponse map(Collection<JpdPdnUsage> report, UberPdnUsageRepository.Summary summary) {
        List<Jpd> jpds = report.stream()
            .map(this::map)
            .collect(Collectors.toList());
        return new PdnUsageResponse(map(summary), jpds);
    }

    /**
     * Every other Jpd property is matched by name, and an unmapped target property is reported as
     * an error.
     */
    @Mapping(target = "serviceId", source = "artifactoryServiceId")
    Jpd map(JpdPdnUsage jpdPdnUsage);

    Summary map(UberPdnUsageRepository.Summary summary);

    default String map(@Nonnull ServiceId serviceId) {
        return serviceId.getFormattedString();
    }

    default String map(@Nonnull JpdId jpdId) {
        return jpdId.getValue();
    }

    Month map(UberPdnUsageRepository.Month yearMonth);
    Year map(UberPdnUsageRepository.Year yearly);

}
