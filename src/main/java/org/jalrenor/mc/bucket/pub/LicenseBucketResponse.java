/*
 * JSON view of a stored license bucket, serialized with snake_case keys such as issued_date and
 * product_id.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.persistence.entity.LicenseBucket;

@Builder
@Value
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class LicenseBucketResponse {
    String identifier;
    String issuedDate;
    String licenseType;
    String productName;
    int productId;
    long quantity;
    String signature;
    String subject;
    String validDate;
    String name;

    LicenseBucketResponse(LicenseBucket licenseBucket) {
        subject = licenseBucket.getSubject();
        productName = licenseBucket.getProductName();
        productId = licenseBucket.getProductId();
        licenseType = licenseBucket.getLicenseType();
        issuedDate = licenseBucket.getIssuedDate();
        validDate = licenseBucket.getValidDate();
        quantity = licenseBucket.getQuantity();
        identifier = licenseBucket.getIdentifier();
        signature = licenseBucket.getSignature();
        name = licenseBucket.getName();
    }
}
