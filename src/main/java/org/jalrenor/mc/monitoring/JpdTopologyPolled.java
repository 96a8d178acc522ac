package org.jalrenor.mc.monitoring;

import lombok.Value;

import org.jalrenor.mc.clients.monitoring.JpdTopology;
import org.jalrenor.primitives.JpdId;

/**
 * What a topology monitor found on one JPD: its topology, or why it could not be had.
 */
@Value
public class JpdTopologyPolled {
    JpdId jpdId;
    /**
     * Null exactly when unreachable; the depositor tells the two cases apart by it.
     */
    JpdTopology topology;
    String failure;

    public static JpdTopologyPolled found(JpdId jpdId, JpdTopology topology) {
        return new JpdTopologyPolled(jpdId, topology, null);
    }

    public static JpdTopologyPolled unreachable(JpdId jpdId, String failure) {
        return new JpdTopologyPolled(jpdId, null, failure);
    }
}
