package org.jalrenor.mc.events.cluster;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.events.node.NodeEventBus;

/**
 * Events for every node of the cluster. With one node, that is this node's bus.
 */
public class ClusterEventBus {
    private final NodeEventBus nodeEventBus;

    public ClusterEventBus(NodeEventBus nodeEventBus, JpdClients jpdClients) {
        this.nodeEventBus = nodeEventBus;
    }

    public void submit(Object event) {
        // Delivered on the caller's thread, as NodeEventBus does.
        nodeEventBus.submit(event);
    }
}
