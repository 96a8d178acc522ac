/*
 * Supplies this node's local jpd id by reading the local.jpd_id cluster property and parsing it as
 * a long on every get call. A missing or non-numeric value makes Long.parseLong throw
 * NumberFormatException.
 */
package org.jalrenor.mc;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;

@RequiredArgsConstructor
public class LocalJpdIdSupplier implements JpdIdSupplier {

    private final ClusterProperties clusterProperties;

    @Override
    public JpdId get() {
        return JpdId.of(Long.parseLong(clusterProperties.getValue("local.jpd_id")));
    }
}
