/*
 * Carries a license bucket's details as snake_case JSON. The constructor that takes a
 * LicenseBucket copies the bucket's descriptive fields and signature, turns each ManagedLicense
 * into a key and hash pair, and wraps the bucket's jfmc info when it is present. That constructor
 * never fills pipelines or projects, so they stay null until the setters or deserialization set
 * them.
 */
package org.jalrenor.mc.service.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;

/**
 * Names are written in snake case, so productName appears as product_name and bucketJfmcInfo as
 * bucket_jfmc_info.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Data
@NoArgsConstructor
public class BucketMetadata {
    private String subject;
    private String productName;
    private int productId;
    private String licenseType;
    private String issued;
    private String validUntil;
    private int quantity;
    private String identifier;
    private String signature;
    private List<ManagedLicenseMetadata> licenses;
    private BucketJfmcInfo bucketJfmcInfo;
    private PipelineInfo pipelines;
    private ProjectsInfo projects;

    public BucketMetadata(final LicenseBucket bucket, final Collection<ManagedLicense> licenses) {
        this.subject = bucket.getSubject();
        this.productName = bucket.getProductName();
        this.productId = bucket.getProductId();
        this.licenseType = bucket.getLicenseType();
        this.issued = bucket.getIssuedDate();
        this.validUntil = bucket.getValidDate();
        this.quantity = (int) bucket.getQuantity();
        this.identifier = bucket.getIdentifier();
        this.signature = bucket.getSignature();
        // The licenses argument must not be null. An empty collection gives an empty list, and the
        // list keeps the collection's iteration order.
        this.licenses = licenses.stream()
                .map(ManagedLicenseMetadata::new)
                .collect(Collectors.toList());
        // Without jfmc info on the bucket, bucketJfmcInfo stays null.
        if (bucket.getJfmcInfo() != null) {
            this.bucketJfmcInfo = new BucketJfmcInfo(bucket.getJfmcInfo());
        }
    }

    @Data
    @NoArgsConstructor
    public static class ManagedLicenseMetadata {
        private String key;
        private String hash;

        /**
         * It is private, but the outer constructor's method reference can still call it, since a
         * nested class shares access with its enclosing class.
         */
        private ManagedLicenseMetadata(final ManagedLicense managedLicense) {
            this.key = managedLicense.getLicenseKey();
            this.hash = managedLicense.getLicenseHash();
        }
    }

    /**
     * It is immutable: Lombok makes the field private and final and adds only a getter.
     */
    @Value
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class PipelineInfo {
        int executionNodes;
    }

    @Value
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ProjectsInfo {
        int quantity;
    }
}
