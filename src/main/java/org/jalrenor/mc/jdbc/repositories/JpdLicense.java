/*
 * Holds one license tied to a Jpd through jpdIdRef, with its type, expiry date, holder, hash and
 * an optional node id. Lombok's @Data supplies accessors, equals, hashCode and toString, while the
 * hand-written builder gathers values in any order and build() passes them to the constructor.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.LocalDate;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

@Data
final class JpdLicense implements Entity {
    private EntityId id;

    @NonNull
    private Long jpdIdRef;

    private LocalDate validThrough;

    @NonNull
    private LicenseType type;

    private String licensedTo;
    private String licenseHash;
    private String nodeId;

    JpdLicense(EntityId id, Long jpdIdRef, LocalDate validThrough, LicenseType type, String licensedTo,
            String licenseHash, @Nullable String nodeId) {
        this.id = id;
        this.jpdIdRef = jpdIdRef;
        this.validThrough = validThrough;
        this.type = type;
        this.licensedTo = licensedTo;
        this.licenseHash = licenseHash;
        this.nodeId = nodeId;
    }

    public static JpdLicenseBuilder builder() {
        return new JpdLicenseBuilder();
    }

    public static class JpdLicenseBuilder {
        private EntityId id;
        private Long jpdIdRef;
        private LocalDate validThrough;
        private LicenseType type;
        private String licensedTo;
        private String licenseHash;
        @Nullable
        private String nodeId;

        JpdLicenseBuilder() {}

        public JpdLicenseBuilder id(EntityId id) {
            this.id = id;
            return this;
        }

        public JpdLicenseBuilder jpdIdRef(Long jpdIdRef) {
            this.jpdIdRef = jpdIdRef;
            return this;
        }

        public JpdLicenseBuilder validThrough(LocalDate validThrough) {
            this.validThrough = validThrough;
            return this;
        }

        public JpdLicenseBuilder type(LicenseType type) {
            this.type = type;
            return this;
        }

        public JpdLicenseBuilder licensedTo(String licensedTo) {
            this.licensedTo = licensedTo;
            return this;
        }

        public JpdLicenseBuilder licenseHash(String licenseHash) {
            this.licenseHash = licenseHash;
            return this;
        }

        public JpdLicenseBuilder nodeId(@Nullable String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        /**
         * Makes a new license from the current values on each call, so one builder can yield
         * several; fields never set arrive as null.
         */
        public JpdLicense build() {
            return new JpdLicense(id, jpdIdRef, validThrough, type, licensedTo, licenseHash, nodeId);
        }

        /**
         * Shows each held value in the form Lombok uses for its own builders.
         */
        @Override
        public String toString() {
            return "JpdLicense.JpdLicenseBuilder(id=" + id + ", jpdIdRef=" + jpdIdRef + ", validThrough=" + validThrough
                    + ", type=" + type + ", licensedTo=" + licensedTo + ", licenseHash=" + licenseHash + ", nodeId="
                    + nodeId + ")";
        }
    }
}
