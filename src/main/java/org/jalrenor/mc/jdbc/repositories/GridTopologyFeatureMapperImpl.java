/*
 * Implements the mapper with builders. Each method returns null for null input; otherwise it
 * copies the matching fields by name, renaming only key to and from topologyKey. The rows'
 * EntityId and the model's sites list are never set, so a model from mapToModel has no sites and a
 * row from the entity methods has a null id.
 */
package org.jalrenor.mc.jdbc.repositories;

public class GridTopologyFeatureMapperImpl implements GridTopologyFeatureMapper {

    @Override
    public org.jalrenor.mc.gridtopology.model.GridTopology mapToModel(GridTopology entity) {
        if ( entity == null ) {
            return null;
        }

        // key comes from topologyKey. The row's EntityId has no counterpart in the model and is
        // dropped.
        org.jalrenor.mc.gridtopology.model.GridTopology.GridTopologyBuilder gridTopology = org.jalrenor.mc.gridtopology.model.GridTopology.builder();

        gridTopology.key( entity.getTopologyKey() );
        gridTopology.topologyId( entity.getTopologyId() );
        gridTopology.name( entity.getName() );
        gridTopology.description( entity.getDescription() );
        gridTopology.customData( entity.getCustomData() );
        gridTopology.created( entity.getCreated() );
        gridTopology.modified( entity.getModified() );

        return gridTopology.build();
    }

    @Override
    public org.jalrenor.mc.gridtopology.model.GridTopologySite mapSiteToModel(GridTopologySite entity) {
        if ( entity == null ) {
            return null;
        }

        // siteId and topologyId pass through unchanged, nulls included.
        org.jalrenor.mc.gridtopology.model.GridTopologySite.GridTopologySiteBuilder gridTopologySite = org.jalrenor.mc.gridtopology.model.GridTopologySite.builder();

        gridTopologySite.siteId( entity.getSiteId() );
        gridTopologySite.jpdId( entity.getJpdId() );
        gridTopologySite.topologyId( entity.getTopologyId() );
        gridTopologySite.customData( entity.getCustomData() );
        gridTopologySite.created( entity.getCreated() );
        gridTopologySite.modified( entity.getModified() );

        return gridTopologySite.build();
    }

    @Override
    public GridTopology mapToEntity(org.jalrenor.mc.gridtopology.model.GridTopology model) {
        if ( model == null ) {
            return null;
        }

        // created and modified are copied from the model, so the row keeps whatever timestamps the
        // caller sent.
        GridTopology.GridTopologyBuilder gridTopology = GridTopology.builder();

        gridTopology.topologyKey( model.getKey() );
        gridTopology.topologyId( model.getTopologyId() );
        gridTopology.name( model.getName() );
        gridTopology.description( model.getDescription() );
        gridTopology.customData( model.getCustomData() );
        gridTopology.created( model.getCreated() );
        gridTopology.modified( model.getModified() );

        return gridTopology.build();
    }

    @Override
    public GridTopologySite mapSiteToEntity(org.jalrenor.mc.gridtopology.model.GridTopologySite model) {
        if ( model == null ) {
            return null;
        }

        // id stays null; the write facade later overwrites topologyId with the saved topology's
        // id.
        GridTopologySite.GridTopologySiteBuilder gridTopologySite = GridTopologySite.builder();

        gridTopologySite.siteId( model.getSiteId() );
        gridTopologySite.jpdId( model.getJpdId() );
        gridTopologySite.topologyId( model.getTopologyId() );
        gridTopologySite.customData( model.getCustomData() );
        gridTopologySite.created( model.getCreated() );
        gridTopologySite.modified( model.getModified() );

        return gridTopologySite.build();
    }
}
