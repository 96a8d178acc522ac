/*
 * Turns a service-layer BucketStatus into an immutable view whose JSON property names are
 * snake_case. The outer constructor copies the scalar fields and converts each element of the
 * three nested status lists through a private constructor of the matching nested class. It also
 * reduces the optional pipeline and project info to single-number wrappers. Lombok adds builders
 * and no-arg constructors that force default field values.
 */
package org.jalrenor.mc.bucket.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jalrenor.mc.service.model.BucketStatus;

@Value
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
final class BucketStatusDto {

    String identifier;
    long size;
    long used;
    long available;
    long maxUsed;
    String name;
    String type;
    String issuedDate;
    String validDate;

    /**
     * Lists marked NON_EMPTY are dropped from JSON when empty or null; the constructor always
     * builds lists, so a bucket with no jpds just omits the "jpds" key.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<JpdStatusDto> jpds;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<SplitBucketStatusDto> splitBuckets;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<UnknownUses> unknownUses;
    /**
     * For these object fields NON_EMPTY acts on null, so the key appears only when the source
     * supplied the info.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    PipelineInfo pipelines;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    ProjectsInfo projects;

    /**
     * getJpds, getSplitBuckets and getUnknownUses must return non-null lists, since calling
     * stream() on null throws NullPointerException here.
     */
    BucketStatusDto(BucketStatus bucketStatus) {
        identifier = bucketStatus.getIdentifier();
        size = bucketStatus.getSize();
        used = bucketStatus.getUsed();
        available = bucketStatus.getAvailable();
        maxUsed = bucketStatus.getMaxUsed();
        name = bucketStatus.getName();
        type = bucketStatus.getType();
        issuedDate = bucketStatus.getIssuedDate();
        validDate = bucketStatus.getValidDate();
        jpds = bucketStatus.getJpds().stream().map(JpdStatusDto::new).collect(Collectors.toList());
        splitBuckets = bucketStatus.getSplitBuckets().stream().map(SplitBucketStatusDto::new).collect(Collectors.toList());
        unknownUses = bucketStatus.getUnknownUses().stream().map(UnknownUses::new).collect(Collectors.toList());
        // Example: source pipelines with 3 execution nodes become PipelineInfo(3), written as
        // {"execution_nodes":3}. A null pipelines object, or a node getter that yields null,
        // leaves the field null, and the key is omitted.
        pipelines = Optional.ofNullable(bucketStatus.getPipelines()).map(BucketStatus.PipelineInfo::getExecutionNodes).map(PipelineInfo::new).orElse(null);
        projects = Optional.ofNullable(bucketStatus.getProjects()).map(BucketStatus.ProjectsInfo::getQuantity).map(ProjectsInfo::new).orElse(null);
    }

    @Value
    @Builder
    @NoArgsConstructor(force = true)
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class JpdStatusDto {
        String name;
        long licenseCount;

        /**
         * Private, so only the outer conversion uses it; other callers go through the builder or
         * the all-args constructor.
         */
        private JpdStatusDto(BucketStatus.JpdStatus bucketServiceStatus) {
            this.name = bucketServiceStatus.getName();
            this.licenseCount = bucketServiceStatus.getLicenseCount();
        }
    }

    @Value
    @Builder
    @NoArgsConstructor(force = true)
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class SplitBucketStatusDto {
        String name;
        String identifier;
        String issuedDate;
        long quantity;

        private SplitBucketStatusDto(BucketStatus.SplitBucketStatus bucketSplitBucketStatus) {
            this.name = bucketSplitBucketStatus.getName();
            this.identifier = bucketSplitBucketStatus.getIdentifier();
            this.issuedDate = bucketSplitBucketStatus.getIssuedDate();
            this.quantity = bucketSplitBucketStatus.getQuantity();
        }
    }

    @Value
    @Builder
    @NoArgsConstructor(force = true)
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class UnknownUses {
        String name;
        long licenseCount;

        private UnknownUses(BucketStatus.UnknownUses unknownUses) {
            this.name = unknownUses.getName();
            this.licenseCount = unknownUses.getLicenseCount();
        }
    }

    /**
     * Wraps the node count so it serializes as a nested object rather than a bare number.
     */
    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class PipelineInfo {
        int executionNodes;

        @JsonCreator
        public PipelineInfo(int executionNodes) {
            this.executionNodes = executionNodes;
        }
    }

    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class ProjectsInfo {
        /**
         * Written as "quantity" inside a "projects" object; no builder or no-arg constructor is
         * generated for this class.
         */
        int quantity;

        @JsonCreator
        public ProjectsInfo(int quantity) {
            this.quantity = quantity;
        }
    }
}
