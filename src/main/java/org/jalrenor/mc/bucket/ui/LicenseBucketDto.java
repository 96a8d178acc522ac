/*
 * Mutable snake_case JSON view of a LicenseBucket. The no-arg constructor and Lombok setters let
 * Jackson fill it. The entity constructors copy the bucket's fields, flatten the split-bucket data
 * and project quantity, and optionally record a usage count.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.SplitBucket;

@Data
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class LicenseBucketDto {
    private String subject;
    private String productName;
    private int productId;
    private String licenseType;
    private String issuedDate;
    private String validDate;
    private long quantity;
    private String identifier;
    private String signature;
    private String name;
    private long used;
    private String parentIdentifier;
    private String bucketKey;
    private int projectQuantity;

    /**
     * used is left at 0 with this constructor.
     */
    LicenseBucketDto(final LicenseBucket licenseBucket) {
        this.subject = licenseBucket.getSubject();
        this.productName = licenseBucket.getProductName();
        this.productId = licenseBucket.getProductId();
        this.licenseType = licenseBucket.getLicenseType();
        this.issuedDate = licenseBucket.getIssuedDate();
        this.validDate = licenseBucket.getValidDate();
        this.quantity = licenseBucket.getQuantity();
        this.identifier = licenseBucket.getIdentifier();
        this.signature = licenseBucket.getSignature();
        this.name = licenseBucket.getName();
        // Dereferences getProjects() without a check, so the bucket must have a non-null projects
        // value.
        this.projectQuantity = licenseBucket.getProjects().getQuantity();
        final SplitBucket splitBucket = licenseBucket.getSplitBucket();
        // Without a split bucket, parentIdentifier and bucketKey stay null.
        if (splitBucket != null) {
            this.parentIdentifier = splitBucket.getParentIdentifier();
            this.bucketKey = splitBucket.getBucketKey();
        }
    }

    LicenseBucketDto(final LicenseBucket licenseBucket, final long used) {
        // Delegates first so that all copied fields are set before used is assigned.
        this(licenseBucket);
        this.used = used;
    }
}
