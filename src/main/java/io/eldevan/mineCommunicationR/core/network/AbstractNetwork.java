/*
 * Keeps an undirected graph of network nodes in memory and mirrors it in a network_topology table,
 * where each subclass's rows are told apart by the prefix from getNetworkPrefix. nodes maps ids to
 * NetworkNode objects, and connections maps each id to a neighbour list, so every edge appears in
 * both of its ends' lists. Removals change the maps at once and queue the SQL deletes through the
 * data manager's executeAsync. loadFromDatabase reads node and connection rows on that async path,
 * then hands them through the scheduler's runTask to processLoadedData, so the maps are filled on
 * the server thread. Path queries run Dijkstra, weighting each edge by the straight-line distance
 * between the two node locations.
 */
package io.eldevan.mineCommunicationR.core.network;

import com.google.gson.Gson;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class AbstractNetwork implements Network {

    protected final MineCommunicationR plugin;
    /**
     * Keyed by node id; this key set is what Dijkstra treats as the whole graph.
     */
    protected final Map<String, NetworkNode> nodes = new HashMap<>();
    /**
     * Adjacency lists keyed by node id; processNodeData creates the empty list for each loaded
     * node.
     */
    protected final Map<String, List<String>> connections = new HashMap<>();
    /**
     * Parses each node row's JSON data column into a Map.
     */
    protected final Gson gson = new Gson();

    protected AbstractNetwork(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    protected abstract String getNetworkPrefix();

    /**
     * With a prefix of "ABC" this gives "ABC_NODE"; the result must match the connection_type
     * stored on node rows.
     */
    protected String getNodeConnectionType() {
        return getNetworkPrefix() + "_NODE";
    }

    protected String getConnectionType() {
        return getNetworkPrefix() + "_CONNECTION";
    }

    @Override
    public void removeNode(String nodeId) {
        nodes.remove(nodeId);
        connections.remove(nodeId);
        // Strips the id from every other node's list, so no neighbour list is left pointing at a
        // removed node.
        connections.values().forEach(list -> list.remove(nodeId));

        // The database delete matches the id on either side and any connection_type starting with
        // the prefix, so it clears the node row and its connection rows together.
        removeNodeFromDatabase(nodeId);
    }

    @Override
    public void disconnectNodes(String nodeId1, String nodeId2) {
        // An unknown id falls back to an empty list whose remove finds nothing, so it is a no-op
        // in memory, while the database delete is still queued.
        connections.getOrDefault(nodeId1, Collections.emptyList()).remove(nodeId2);
        connections.getOrDefault(nodeId2, Collections.emptyList()).remove(nodeId1);

        removeConnectionFromDatabase(nodeId1, nodeId2);
    }

    @Override
    public List<String> findShortestPath(String fromNodeId, String toNodeId) {
        // Both ends must be known nodes; otherwise the result is empty.
        if (!nodes.containsKey(fromNodeId) || !nodes.containsKey(toNodeId)) {
            return Collections.emptyList();
        }

        return dijkstra(fromNodeId, toNodeId);
    }

    @Override
    public boolean isConnected(String nodeId1, String nodeId2) {
        // A node counts as connected to itself: Dijkstra stops at once when the start is the
        // target, and buildPath returns the one-element path.
        return !findShortestPath(nodeId1, nodeId2).isEmpty();
    }

    @Override
    public boolean hasNode(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    @Override
    public NetworkNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    /**
     * Quadratic Dijkstra that picks the next node by a linear scan instead of a priority queue; it
     * returns an empty list when the target cannot be reached.
     */
    protected List<String> dijkstra(String fromNodeId, String toNodeId) {
        Map<String, Double> distances = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> unvisited = new HashSet<>(nodes.keySet());

        distances.put(fromNodeId, 0.0);

        while (!unvisited.isEmpty()) {
            String current = getClosestNode(unvisited, distances);
            // A null here means every remaining node still has no finite distance, so none of them
            // can be reached.
            if (current == null || current.equals(toNodeId)) break;

            unvisited.remove(current);

            for (String neighbor : connections.getOrDefault(current, Collections.emptyList())) {
                // This also skips neighbour ids missing from nodes, since unvisited was built from
                // nodes' keys, which keeps nodes.get(neighbor) from returning null below.
                if (!unvisited.contains(neighbor)) continue;

                // A cross-world edge adds Double.MAX_VALUE, and 5.0 + MAX_VALUE rounds back to
                // MAX_VALUE, so the check below fails and such edges are never relaxed.
                double distance = distances.get(current) + calculateDistance(
                        nodes.get(current).getLocation(),
                        nodes.get(neighbor).getLocation()
                );

                if (distance < distances.getOrDefault(neighbor, Double.MAX_VALUE)) {
                    distances.put(neighbor, distance);
                    previous.put(neighbor, current);
                }
            }
        }

        // For edges A–B of length 3 and B–C of length 4, previous is {B:A, C:B}, and the path from
        // A to C is [A, B, C].
        return buildPath(fromNodeId, toNodeId, previous);
    }

    /**
     * Nodes without a distance entry count as MAX_VALUE and, because the test is strict, are never
     * chosen; ties go to HashSet iteration order.
     */
    private String getClosestNode(Set<String> unvisited, Map<String, Double> distances) {
        String closest = null;
        double minDistance = Double.MAX_VALUE;

        for (String nodeId : unvisited) {
            double distance = distances.getOrDefault(nodeId, Double.MAX_VALUE);
            if (distance < minDistance) {
                minDistance = distance;
                closest = nodeId;
            }
        }

        return closest;
    }

    protected double calculateDistance(Location loc1, Location loc2) {
        // Bukkit's Location.distance throws when the worlds differ, so unlike or missing worlds
        // are mapped to MAX_VALUE here first.
        if (loc1.getWorld() == null || loc2.getWorld() == null ||
                !loc1.getWorld().equals(loc2.getWorld())) {
            return Double.MAX_VALUE;
        }
        return loc1.distance(loc2);
    }

    protected abstract boolean isValidPath(List<Location> path);

    /**
     * Walks the previous links back from the target; if the target was never reached, the list is
     * just [to], which lacks the start and so becomes empty.
     */
    private List<String> buildPath(String fromNodeId, String toNodeId, Map<String, String> previous) {
        List<String> path = new ArrayList<>();
        String current = toNodeId;

        while (current != null) {
            path.add(0, current);
            current = previous.get(current);
        }

        return path.contains(fromNodeId) ? path : Collections.emptyList();
    }

    protected void removeNodeFromDatabase(String nodeId) {
        // The prefix is read on the calling thread before the task is queued.
        String prefix = getNetworkPrefix();
        plugin.getDataManager().executeAsync(() -> {
            try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                    .prepareStatement(
                            "DELETE FROM network_topology WHERE (device_a_id = ? OR device_b_id = ?) AND connection_type LIKE ?")) {
                stmt.setString(1, nodeId);
                stmt.setString(2, nodeId);
                stmt.setString(3, prefix + "%");
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "删除网络节点失败: " + nodeId, e);
            }
        });
    }

    /**
     * Deletes the node's own row (a NULL device B never matches a MERGE key, so a node row is
     * deleted before it is saved again). Runs on the calling database thread.
     */
    protected void deleteNodeRow(String nodeId) throws SQLException {
        try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                "DELETE FROM network_topology WHERE device_a_id = ? AND device_b_id IS NULL AND connection_type = ?")) {
            stmt.setString(1, nodeId);
            // An exact type match, unlike the LIKE prefix match used by removeNodeFromDatabase.
            stmt.setString(2, getNodeConnectionType());
            stmt.executeUpdate();
        }
    }

    protected void removeConnectionFromDatabase(String nodeId1, String nodeId2) {
        String prefix = getNetworkPrefix();
        plugin.getDataManager().executeAsync(() -> {
            try {
                // Connections are stored with the ids in sorted order
                String firstId = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
                // For the arguments "b" and "a" this gives firstId "a" and secondId "b", matching
                // how the row is keyed.
                String secondId = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

                try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                        .prepareStatement(
                                "DELETE FROM network_topology WHERE device_a_id = ? AND device_b_id = ? AND connection_type = ?")) {
                    stmt.setString(1, firstId);
                    stmt.setString(2, secondId);
                    // Only the connection row is deleted here; both node rows stay.
                    stmt.setString(3, prefix + "_CONNECTION");
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "删除网络连接失败: " + nodeId1 + " -> " + nodeId2, e);
            }
        });
    }

    protected void loadFromDatabase() {
        // The type strings are computed before queuing, so the async task does not call back into
        // subclass methods.
        String nodeType = getNodeConnectionType();
        String connType = getConnectionType();
        String networkName = getNetworkPrefix().toLowerCase();

        plugin.getDataManager().executeAsync(() -> {
            try {
                List<Map<String, Object>> nodeDataList = new ArrayList<>();
                List<Map<String, String>> connectionDataList = new ArrayList<>();

                try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                        .prepareStatement(
                                "SELECT device_a_id, data FROM network_topology WHERE connection_type = ? AND device_b_id IS NULL")) {
                    stmt.setString(1, nodeType);
                    // The ResultSet is closed along with its statement by the try-with-resources
                    // block.
                    ResultSet rs = stmt.executeQuery();

                    while (rs.next()) {
                        Map<String, Object> nodeInfo = new HashMap<>();
                        nodeInfo.put("nodeId", rs.getString("device_a_id"));
                        nodeInfo.put("data", rs.getString("data"));
                        nodeDataList.add(nodeInfo);
                    }
                }

                try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                        .prepareStatement(
                                "SELECT device_a_id, device_b_id FROM network_topology WHERE connection_type = ?")) {
                    stmt.setString(1, connType);
                    ResultSet rs = stmt.executeQuery();

                    while (rs.next()) {
                        Map<String, String> connInfo = new HashMap<>();
                        connInfo.put("nodeId1", rs.getString("device_a_id"));
                        connInfo.put("nodeId2", rs.getString("device_b_id"));
                        connectionDataList.add(connInfo);
                    }
                }

                // Both lists are complete before the handoff, and the async task does not touch
                // them afterwards, so the main-thread task reads them alone.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    processLoadedData(nodeDataList, connectionDataList, networkName);
                });

            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "加载" + networkName + "网络拓扑失败", e);
            }
        });
    }

    private void processLoadedData(List<Map<String, Object>> nodeDataList,
                                   List<Map<String, String>> connectionDataList,
                                   String networkName) {
        try {
            // Nodes are loaded before connections, so each connection row can look up both of its
            // ends.
            for (Map<String, Object> nodeInfo : nodeDataList) {
                String nodeId = (String) nodeInfo.get("nodeId");
                String jsonData = (String) nodeInfo.get("data");

                // Rows with a null data column are skipped, so any connection rows that use them
                // are dropped below.
                if (jsonData != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> nodeData = gson.fromJson(jsonData, Map.class);
                    processNodeData(nodeId, nodeData);
                }
            }

            for (Map<String, String> connInfo : connectionDataList) {
                String nodeId1 = connInfo.get("nodeId1");
                String nodeId2 = connInfo.get("nodeId2");

                // Rows whose ends were not loaded, for example because their world is missing, are
                // skipped instead of creating edges.
                if (nodes.containsKey(nodeId1) && nodes.containsKey(nodeId2)) {
                    connections.get(nodeId1).add(nodeId2);
                    connections.get(nodeId2).add(nodeId1);
                }
            }

            plugin.getLogger().info("Loaded " + networkName + " network topology from database: " +
                    nodes.size() + " nodes");

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "处理" + networkName + "网络拓扑数据失败", e);
        }
    }

    protected void processNodeData(String nodeId, Map<String, Object> nodeData) {
        String worldName = (String) nodeData.get("world");
        // A node whose world is missing or not loaded on this server is skipped without a message.
        if (worldName == null) return;

        World world = plugin.getServer().getWorld(worldName);
        if (world == null) return;

        // intValue truncates toward zero, so 12.7 becomes 12 and -3.5 becomes -3.
        int x = ((Double) nodeData.get("x")).intValue();
        int y = ((Double) nodeData.get("y")).intValue();
        int z = ((Double) nodeData.get("z")).intValue();

        Location loc = new Location(world, x, y, z);
        String typeStr = (String) nodeData.get("type");
        // An absent type is stored as null, but an unrecognised name makes valueOf throw.
        NetworkNode.NodeType nodeType = typeStr != null ? NetworkNode.NodeType.valueOf(typeStr) : null;

        NetworkNode node = new BasicNetworkNode(nodeId, loc, nodeType);
        this.nodes.put(nodeId, node);
        // putIfAbsent keeps an existing neighbour list if the same id is processed again.
        this.connections.putIfAbsent(nodeId, new ArrayList<>());
    }

    /**
     * A breadth-first search over connections, with no world or distance check, so it can reach
     * nodes that findShortestPath treats as unreachable.
     */
    public List<String> getAllConnectedNodes(String fromNodeId) {
        if (!nodes.containsKey(fromNodeId)) {
            return Collections.emptyList();
        }

        List<String> connectedNodes = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Queue<String> queue = new LinkedList<>();

        queue.offer(fromNodeId);
        visited.add(fromNodeId);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            // Nodes are added in the order they leave the queue: the start first, then nodes by
            // increasing hop count.
            connectedNodes.add(current);

            for (String neighbor : connections.getOrDefault(current, Collections.emptyList())) {
                if (!visited.contains(neighbor)) {
                    visited.add(neighbor);
                    queue.offer(neighbor);
                }
            }
        }

        return connectedNodes;
    }
}
