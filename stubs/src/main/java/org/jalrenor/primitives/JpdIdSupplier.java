// Stands for the maker's primitives library: supplies the local (home) JPD id.
package org.jalrenor.primitives;

@FunctionalInterface
public interface JpdIdSupplier {

    JpdId get();
}
