// Stands for the maker's primitives library: the id of one node of a service cluster.
package org.jalrenor.primitives;

import java.util.Objects;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class NodeId implements Comparable<NodeId> {

    private final String value;

    private NodeId(String value) {
        this.value = value;
    }

    public static NodeId of(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Node id must not be blank");
        }
        return new NodeId(value.trim());
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(NodeId other) {
        return value.compareTo(Objects.requireNonNull(other).value);
    }

    @Override
    public String toString() {
        return value;
    }
}
