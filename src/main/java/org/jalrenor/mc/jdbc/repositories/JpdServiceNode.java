/*
 * Immutable grouping of a Jpd, Service and ServiceNode; Lombok rejects null for each.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
class JpdServiceNode {
    @NonNull
    Jpd jpd;

    @NonNull
    Service service;

    @NonNull
    ServiceNode serviceNode;
}
