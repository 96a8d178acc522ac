package org.jalrenor.mc.support.bundle;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;

/**
 * The node a bundle comes from, and the platform service that asked for it (null when none did).
 */
@Value
@Builder
public class NodeIdentifier {
    /**
     * Written to the manifest as requested_by, while serviceId becomes its service_id.
     */
    ServiceId artifactoryServiceId;
    ServiceId serviceId;
    String mcService;
    String mcVersion;
    NodeId nodeId;
}
