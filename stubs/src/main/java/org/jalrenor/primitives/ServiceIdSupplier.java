// Stands for the maker's primitives library: supplies this service's id.
package org.jalrenor.primitives;

@FunctionalInterface
public interface ServiceIdSupplier {

    ServiceId get();
}
