/*
 * MapStruct contract between the JPD model and its row. The model's id becomes jpdId, the row's
 * EntityId is never filled, and tags are lost on the way to the row and back.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.primitives.JpdId;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Maps the JPD feature model to the JPD row and back.
 */
@Mapper
public interface JpdFeatureJpdToRepoMapper {

    @Mapping(source = "id", target = "jpdId")
    @Mapping(target = "id", ignore = true)
    Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd);

    /**
     * This overload takes jpdId from the separate JpdId key rather than from the model.
     */
    @Mapping(source = "jpdId.key", target = "jpdId")
    @Mapping(target = "id", ignore = true)
    Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd, JpdId jpdId);

    @Mapping(source = "jpdId", target = "id")
    @Mapping(target = "tags", ignore = true)
    org.jalrenor.mc.jpd.model.Jpd toModel(Jpd entity);
}
