/*
 * Implements the Jpd mapping by filling the model builder with the id and status, then delegating
 * the url to setBaseUrl.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.bucket.model.ArtifactoryStatus;
import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;

public class BucketFeatureJpdMapperImpl implements BucketFeatureJpdMapper {

    @Override
    public org.jalrenor.mc.bucket.model.Jpd map(Jpd jpd, ArtifactoryStatus artifactoryStatus) throws InvalidJpdBaseUrlException {
        // Null is returned only when both inputs are null; one null input still produces a Jpd.
        if ( jpd == null && artifactoryStatus == null ) {
            return null;
        }

        org.jalrenor.mc.bucket.model.Jpd.JpdBuilder jpdBuilder = org.jalrenor.mc.bucket.model.Jpd.builder();
        // The id is set only when present; it is converted to int so the default map(Integer) can
        // build the JpdId.
        if (jpd != null && jpd.getJpdId() != null ) {
            jpdBuilder.jpdId( map( jpd.getJpdId().intValue() ) );
        }
        jpdBuilder.artifactoryStatus(artifactoryStatus);
        setBaseUrl( jpdBuilder, jpd );

        return jpdBuilder.build();
    }
}
