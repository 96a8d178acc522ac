/*
 * MapStruct mapping from a Jpd row entity plus a computed Artifactory status to the bucket model
 * Jpd. The id is converted by the default map(Integer). The url is skipped during field mapping
 * and set afterwards by setBaseUrl from the entity's url and legacy flag.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Optional;

import javax.annotation.Nullable;

import org.jalrenor.mc.bucket.model.ArtifactoryStatus;
import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper
public interface BucketFeatureJpdMapper {
    @Mappings({
            @Mapping(source="jpd.jpdId", target="jpdId"),
            @Mapping(target="url", ignore = true),
            @Mapping(source="artifactoryStatus", target="artifactoryStatus")
    })
    org.jalrenor.mc.bucket.model.Jpd map(Jpd jpd, ArtifactoryStatus artifactoryStatus) throws InvalidJpdBaseUrlException;

    /**
     * A null id throws IllegalStateException instead of producing a null JpdId.
     */
    default JpdId map(@Nullable Integer jpdId) {
        return Optional.ofNullable(jpdId)
                .map(JpdId::of)
                .orElseThrow(() -> new IllegalStateException("Jpd has no jpd-id."));
    }

    /**
     * Runs on the builder after the fields are copied; an invalid url makes the whole mapping fail
     * with InvalidJpdBaseUrlException.
     */
    @AfterMapping
    default void setBaseUrl(@MappingTarget org.jalrenor.mc.bucket.model.Jpd.JpdBuilder jpdBuilder, Jpd jpd) throws InvalidJpdBaseUrlException {
        jpdBuilder.url(JpdBaseUrl.create(jpd.getUrl(), jpd.isLegacy()));
    }
}
