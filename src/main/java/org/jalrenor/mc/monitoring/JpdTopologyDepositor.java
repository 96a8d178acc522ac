/*
 * Takes each JpdTopologyPolled from the node event bus and writes it to three repositories. A
 * reachable JPD gets its stored topology replaced and the raw topology saved as JSON with this
 * node's id and the time. Its issue list is then replaced with one NODE_OFFLINE issue per node
 * that is not online. An unreachable JPD is marked offline and its issues are replaced by one
 * UNREACHABLE issue. Because the issue lists are replaced rather than appended to, an issue
 * disappears once a later poll no longer finds it.
 */
package org.jalrenor.mc.monitoring;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.monitoring.JpdTopology;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;
import org.jalrenor.mc.jdbc.repositories.JpdIssue;
import org.jalrenor.mc.jdbc.repositories.JpdTopologyIssuesRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdTopologyRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.MonitoringRawTopologyRepository;
import org.jalrenor.primitives.NodeId;

/**
 * Stores what the topology monitors submit as JpdTopologyPolled: the services and nodes, the raw
 * topology, and the topology issues. An unreachable JPD keeps its services with every node offline.
 */
@Slf4j
public class JpdTopologyDepositor {

    /**
     * Saved with each raw topology to record which node did the polling.
     */
    private final NodeId nodeId;
    private final JpdTopologyRepositoryFacade topologyRepository;
    private final MonitoringRawTopologyRepository rawTopologyRepository;
    private final JpdTopologyIssuesRepositoryFacade issuesRepository;

    public JpdTopologyDepositor(NodeId nodeId,
                                JpdTopologyRepositoryFacade topologyRepository,
                                MonitoringRawTopologyRepository rawTopologyRepository,
                                JpdTopologyIssuesRepositoryFacade issuesRepository,
                                NodeEventBus nodeEventBus) {
        this.nodeId = nodeId;
        this.topologyRepository = topologyRepository;
        this.rawTopologyRepository = rawTopologyRepository;
        this.issuesRepository = issuesRepository;
        nodeEventBus.subscribe(JpdTopologyPolled.class, new EventSubscriber<JpdTopologyPolled>() {
            @Override
            public void onEvent(JpdTopologyPolled event) {
                deposit(event);
            }
        });
    }

    void deposit(JpdTopologyPolled polled) {
        // A single timestamp is shared by the raw save and every issue of this event.
        long now = System.currentTimeMillis();
        // A null topology is the unreachable case; its failure text goes into the issue message.
        if (polled.getTopology() == null) {
            log.debug("{} is unreachable: {}", polled.getJpdId(), polled.getFailure());
            topologyRepository.markOffline(polled.getJpdId());
            issuesRepository.replaceIssues(polled.getJpdId(), List.of(issue(JpdTopologyIssuesRepositoryFacade.UNREACHABLE,
                    MessageFormat.format("{0} could not be reached: {1}", polled.getJpdId(), polled.getFailure()), now)));
            return;
        }
        JpdTopology topology = polled.getTopology();
        // The steps run in order. If serializing fails, the topology has already been replaced but
        // the raw topology and the issues are left as they were.
        topologyRepository.replaceTopology(polled.getJpdId(), topology);
        rawTopologyRepository.save(polled.getJpdId(), nodeId, now, toJson(topology));
        List<JpdIssue> issues = new ArrayList<>();
        for (JpdTopology.Service service : topology.getServices()) {
            for (JpdTopology.Node node : service.getNodes()) {
                // The state check ignores case, so online counts as online. A null state yields an
                // issue. Example: a service with nodes in states online and DOWN gives one issue,
                // for the DOWN node.
                if (!"ONLINE".equalsIgnoreCase(node.getState())) {
                    issues.add(issue(JpdTopologyIssuesRepositoryFacade.NODE_OFFLINE, MessageFormat.format(
                            "Node {0} of service {1} is {2}", node.getNodeId(), service.getServiceId(), node.getState()), now));
                }
            }
        }
        // An empty list, where every node is online, clears the issues stored from earlier polls.
        issuesRepository.replaceIssues(polled.getJpdId(), issues);
    }

    private static JpdIssue issue(String type, String message, long created) {
        return JpdIssue.builder().type(type).message(message).created(created).build();
    }

    /**
     * A serialization failure is rethrown unchecked, so it escapes deposit and the event handler.
     */
    private static String toJson(JpdTopology topology) {
        try {
            return ObjectMappers.objectMapper().writeValueAsString(topology);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
