/*
 * MapStruct contract between the row beans and the gridtopology model;
 * GridTopologyFeatureMapperImpl carries it out field by field.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Maps grid topology rows to the feature model and back.
 */
@Mapper
public interface GridTopologyFeatureMapper {

    /**
     * Shared instance obtained through the MapStruct Mappers lookup.
     */
    GridTopologyFeatureMapper INSTANCE = Mappers.getMapper(GridTopologyFeatureMapper.class);

    /**
     * Sites are not filled here; callers attach them from the site rows.
     */
    @Mapping(source = "topologyKey", target = "key")
    @Mapping(target = "sites", ignore = true)
    org.jalrenor.mc.gridtopology.model.GridTopology mapToModel(GridTopology entity);

    org.jalrenor.mc.gridtopology.model.GridTopologySite mapSiteToModel(GridTopologySite entity);

    /**
     * id is left null on the way into a row, and the other row fields take the model values of the
     * same name.
     */
    @Mapping(source = "key", target = "topologyKey")
    @Mapping(target = "id", ignore = true)
    GridTopology mapToEntity(org.jalrenor.mc.gridtopology.model.GridTopology model);

    @Mapping(target = "id", ignore = true)
    GridTopologySite mapSiteToEntity(org.jalrenor.mc.gridtopology.model.GridTopologySite model);
}
