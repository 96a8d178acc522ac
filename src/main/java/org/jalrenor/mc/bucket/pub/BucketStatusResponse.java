/*
 * Turns a service-layer BucketStatus into a read-only response object whose properties are
 * serialized with snake_case names. The outer constructor copies the scalar fields and builds one
 * nested object per part of the status. It maps each JPD, split-bucket and unknown-use entry to
 * its own nested type, keeping the source order. It reduces the pipeline and project data to one
 * number each. Lombok also adds builders and no-argument constructors, which leave the fields at
 * null or zero.
 */
package org.jalrenor.mc.bucket.pub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jalrenor.mc.service.model.BucketStatus;

@Value
@AllArgsConstructor
@NoArgsConstructor(force = true)
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class BucketStatusResponse {

    String identifier;
    String name;
    long size;
    String validThrough;
    String issued;
    String type;
    ManagedLicenseStatus licenses;
    /**
     * NON_EMPTY leaves the key out of the JSON when the list is null or has no elements. A field
     * named jpds with zero entries is therefore absent rather than shown as [].
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<JpdStatus> jpds;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<SplitBucketStatus> splitBuckets;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<UnknownUsesStatus> unknownUses;
    PipelineInfo pipelines;
    ProjectInfo projects;

    /**
     * The source's getJpds(), getSplitBuckets(), getUnknownUses(), getPipelines() and
     * getProjects() must all be non-null. Otherwise the stream or getter call throws
     * NullPointerException. Source names differ from the output names: getValidDate feeds
     * valid_through and getIssuedDate feeds issued.
     */
    BucketStatusResponse(BucketStatus bucketStatus) {
        this.identifier = bucketStatus.getIdentifier();
        this.name = bucketStatus.getName();
        this.size = bucketStatus.getSize();
        this.validThrough = bucketStatus.getValidDate();
        this.issued = bucketStatus.getIssuedDate();
        this.type = bucketStatus.getType();
        // Three flat counters on BucketStatus are grouped under one licenses object, serialized as
        // used, available and max_used.
        this.licenses = new ManagedLicenseStatus(bucketStatus);
        // Each list is copied into a new list, so the response does not hold the source's list
        // instances.
        this.jpds = bucketStatus.getJpds().stream().map(JpdStatus::new).collect(Collectors.toList());
        this.splitBuckets = bucketStatus.getSplitBuckets().stream().map(SplitBucketStatus::new).collect(Collectors.toList());
        this.unknownUses = bucketStatus.getUnknownUses().stream().map(UnknownUsesStatus::new).collect(Collectors.toList());
        this.pipelines = new PipelineInfo(bucketStatus.getPipelines().getExecutionNodes());
        this.projects = new ProjectInfo(bucketStatus.getProjects().getQuantity());
    }


    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true)
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class ManagedLicenseStatus {
        long used;
        long available;
        long maxUsed;

        ManagedLicenseStatus(BucketStatus bucketStatus) {
            this.used = bucketStatus.getUsed();
            this.available = bucketStatus.getAvailable();
            this.maxUsed = bucketStatus.getMaxUsed();
        }
    }

    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true)
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class JpdStatus {
        String name;
        long licenseCount;

        JpdStatus(BucketStatus.JpdStatus bucketServiceStatus) {
            this.name = bucketServiceStatus.getName();
            this.licenseCount = bucketServiceStatus.getLicenseCount();
        }
    }

    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true)
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class SplitBucketStatus {
        String name;
        String identifier;
        String issued;
        long licenseCount;

        SplitBucketStatus(BucketStatus.SplitBucketStatus splitBucketStatus) {
            this.name = splitBucketStatus.getName();
            this.identifier = splitBucketStatus.getIdentifier();
            this.issued = splitBucketStatus.getIssuedDate();
            // The source quantity is exposed under the same license_count key that the other entry
            // types use.
            this.licenseCount = splitBucketStatus.getQuantity();
        }
    }

    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true)
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class UnknownUsesStatus {
        String name;
        long licenseCount;

        UnknownUsesStatus(BucketStatus.UnknownUses unknownUses) {
            this.name = unknownUses.getName();
            this.licenseCount = unknownUses.getLicenseCount();
        }
    }

    @Value
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class PipelineInfo {
        int executionNodes;
    }

    @Value
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class ProjectInfo {
        int quantity;
    }
}
