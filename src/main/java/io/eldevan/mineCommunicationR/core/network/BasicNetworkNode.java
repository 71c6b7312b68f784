/*
 * An immutable NetworkNode holding an id, a location and a type. Its online state is not stored:
 * it is recomputed by a supplied Supplier on every isOnline call.
 */
package io.eldevan.mineCommunicationR.core.network;

import java.util.function.Supplier;

import org.bukkit.Location;

public class BasicNetworkNode implements NetworkNode {
    private final String nodeId;
    private final Location location;
    private final NodeType nodeType;
    private final Supplier<Boolean> onlineChecker;

    public BasicNetworkNode(String nodeId, Location location, NodeType nodeType) {
        // Without a checker, the node always reports itself online.
        this(nodeId, location, nodeType, () -> true);
    }

    public BasicNetworkNode(String nodeId, Location location, NodeType nodeType, Supplier<Boolean> onlineChecker) {
        this.nodeId = nodeId;
        this.location = location;
        this.nodeType = nodeType;
        this.onlineChecker = onlineChecker;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public NodeType getNodeType() {
        return nodeType;
    }

    @Override
    public boolean isOnline() {
        // Evaluated on each call, so the answer follows whatever the supplier reads at that
        // moment.
        return onlineChecker.get();
    }
}
