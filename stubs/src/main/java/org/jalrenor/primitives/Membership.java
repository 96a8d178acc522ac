// Stands for the maker's primitives library: the current view of a service cluster's members.
package org.jalrenor.primitives;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class Membership {

    private final SortedSet<NodeId> nodeIds;

    public Membership(Collection<NodeId> nodeIds) {
        this.nodeIds = Collections.unmodifiableSortedSet(new TreeSet<>(nodeIds));
    }

    public SortedSet<NodeId> getNodeIds() {
        return nodeIds;
    }
}
