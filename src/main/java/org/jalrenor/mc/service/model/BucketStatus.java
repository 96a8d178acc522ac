/*
 * Holds a status snapshot as plain data: Lombok generates getters, setters, equals, constructors
 * and a builder for the outer class, so it is mutable, while its nested types are immutable
 * values.
 */
package org.jalrenor.mc.service.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BucketStatus {

    private String identifier;
    /**
     * The long counters get no range check, so any value, including a negative one, is accepted.
     */
    private long size;
    private long used;
    private long available;
    private long maxUsed;
    private String type;
    private String name;
    private String issuedDate;
    private String validDate;
    private List<JpdStatus> jpds;
    private List<SplitBucketStatus> splitBuckets;
    private List<UnknownUses> unknownUses;
    private PipelineInfo pipelines;
    private ProjectsInfo projects;

    @Builder
    @Value
    public static class JpdStatus {

        String name;
        long licenseCount;
    }

    @Builder
    @Value
    public static class SplitBucketStatus {

        String name;
        String identifier;
        String issuedDate;
        long quantity;
    }

    @Builder
    @Value
    public static class UnknownUses {

        String name;
        long licenseCount;
    }

    @lombok.Value
    public static class PipelineInfo {

        int executionNodes;
    }

    @lombok.Value
    public static class ProjectsInfo {

        int quantity;
    }
}
