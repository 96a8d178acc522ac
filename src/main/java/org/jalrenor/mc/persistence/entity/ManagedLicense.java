/*
 * Mutable record of one managed license: its bucket, hash and key, its state, and the instance
 * name while an instance holds it.
 */
package org.jalrenor.mc.persistence.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderMethodName = "defaultBuilder")
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ManagedLicense implements Entity {
    private String id;
    private String bucketId;
    private String licenseHash;
    private String licenseKey;
    private String instanceName;
    private ManagedLicenseState state;

    /**
     * Leaves id and instanceName null. The builder, named defaultBuilder, and the no-argument
     * constructor are the other ways to create one.
     */
    public ManagedLicense(String bucketId, String licenseHash, String licenseKey, ManagedLicenseState state) {
        this.bucketId = bucketId;
        this.licenseHash = licenseHash;
        this.licenseKey = licenseKey;
        this.state = state;
    }

    /**
     * Frees the license: no instance holds it any more.
     */
    public void markAvailable() {
        this.state = ManagedLicenseState.AVAILABLE;
        // Cleared together with the state, so an AVAILABLE license names no holder.
        this.instanceName = null;
    }
}
