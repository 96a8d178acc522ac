/*
 * Immutable snapshot of database rows as Jackson object nodes, in five named lists, built through
 * the Lombok builder.
 */
package org.jalrenor.mc.service.support.bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class DatabaseContent {
    /**
     * NonNull makes the builder and constructor throw NullPointerException when a list is null, so
     * an empty result must be an empty list.
     */
    @NonNull
    List<ObjectNode> jpds;

    @NonNull
    List<ObjectNode> services;

    @NonNull
    List<ObjectNode> serviceNodes;

    @NonNull
    List<ObjectNode> proxies;

    @NonNull
    List<ObjectNode> jpdIssues;
}
