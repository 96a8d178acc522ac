/*
 * Immutable, builder-made JPD record whose three fields are null-checked by Lombok; it is live
 * only while its Artifactory status is ONLINE.
 */
package org.jalrenor.mc.bucket.model;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.primitives.JpdId;

@Builder
@Value
public class Jpd {
    @NonNull JpdId jpdId;
    @NonNull JpdBaseUrl url;
    @NonNull ArtifactoryStatus artifactoryStatus;

    public boolean isLive() {
        return ArtifactoryStatus.ONLINE == artifactoryStatus;
    }

}
