package io.eldevan.mineCommunicationR.systems.stage4.quantum;

import java.util.List;

/**
 * Result of finding a relay path between two quantum nodes
 */
public record RelayPathResult(
        List<String> path,           // List of node IDs from source to target
        double pathHealth,           // Health of the path
        int totalDelayTicks,         // Total delay across all hops
        boolean isDirectConnection   // True if no relays needed
) {

    /**
     * Needs at least one node and health above zero. invalid() fails on both counts.
     */
    public boolean isValid() {
        return path != null && !path.isEmpty() && pathHealth > 0.0;
    }

    /**
     * Counts edges, not nodes: a direct [source, target] path is 1 hop, and a single-node path is
     * 0.
     */
    public int getHopCount() {
        return path == null ? 0 : Math.max(0, path.size() - 1);
    }

    public static RelayPathResult invalid() {
        return new RelayPathResult(List.of(), 0.0, 0, false);
    }

    public static RelayPathResult direct(String sourceId, String targetId, double health) {
        return new RelayPathResult(List.of(sourceId, targetId), health, 0, true);
    }
}
