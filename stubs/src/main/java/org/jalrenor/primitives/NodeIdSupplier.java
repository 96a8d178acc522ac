// Stands for the maker's primitives library: supplies this node's id.
package org.jalrenor.primitives;

@FunctionalInterface
public interface NodeIdSupplier {

    NodeId get();
}
