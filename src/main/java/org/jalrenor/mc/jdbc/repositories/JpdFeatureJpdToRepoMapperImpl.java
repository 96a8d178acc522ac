/*
 * Converts JPDs between the domain model in org.jalrenor.mc.jpd.model and the row entity of this
 * package, copying name, URL and the legacy and SaaS flags field by field. The model's id becomes
 * the entity's jpdId and back again, and no method here sets the entity's EntityId.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.primitives.JpdId;

public class JpdFeatureJpdToRepoMapperImpl implements JpdFeatureJpdToRepoMapper {

    @Override
    public Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd) {
        // A null model gives a null entity, not an empty one.
        if ( jpd == null ) {
            return null;
        }

        Jpd.JpdBuilder jpd1 = Jpd.builder();

        jpd1.jpdId( jpd.getId() );
        jpd1.name( jpd.getName() );
        jpd1.url( jpd.getUrl() );
        jpd1.legacy( jpd.isLegacy() );
        jpd1.saas( jpd.isSaas() );

        return jpd1.build();
    }

    @Override
    public Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd, JpdId jpdId) {
        // Null comes back only when both arguments are null; either one alone still yields an
        // entity whose other fields stay unset.
        if ( jpd == null && jpdId == null ) {
            return null;
        }

        Jpd.JpdBuilder jpd1 = Jpd.builder();

        if ( jpd != null ) {
            jpd1.name( jpd.getName() );
            jpd1.url( jpd.getUrl() );
            jpd1.legacy( jpd.isLegacy() );
            jpd1.saas( jpd.isSaas() );
        }
        // The jpdId comes from the JpdId key, and this overload never reads the model's own id.
        if ( jpdId != null ) {
            jpd1.jpdId( jpdId.getKey() );
        }

        return jpd1.build();
    }

    @Override
    public org.jalrenor.mc.jpd.model.Jpd toModel(Jpd entity) {
        if ( entity == null ) {
            return null;
        }

        org.jalrenor.mc.jpd.model.Jpd.JpdBuilder jpd = org.jalrenor.mc.jpd.model.Jpd.builder();

        jpd.id( entity.getJpdId() );
        jpd.name( entity.getName() );
        jpd.url( entity.getUrl() );
        jpd.legacy( entity.isLegacy() );
        jpd.saas( entity.isSaas() );

        return jpd.build();
    }
}
