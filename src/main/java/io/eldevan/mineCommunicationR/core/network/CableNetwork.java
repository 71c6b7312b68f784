/*
 * Keeps a graph of communication devices that are linked by iron or copper chain blocks, built by
 * breadth-first walks over the live blocks of the world and mirrored into the network_topology
 * table. scanCableNetwork walks the chains from a device and returns a ScanResult holding the
 * reachable telegraph stations, their cable paths and any loops it met. applyScannedConnections
 * then adds unknown stations as nodes and links them through addNode and connectNodes; each of
 * these updates the in-memory maps from the base class and queues an asynchronous database write.
 * The other walks answer single questions: whether two positions share a chain run, the cable path
 * between them, or the nearest telephone exchange. startTransmission detects message collisions
 * per connected component, using the node graph to name the component.
 */
package io.eldevan.mineCommunicationR.core.network;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;

import java.sql.PreparedStatement;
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
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 铁索电缆网络实现
 * 通过铁链/铜链方块连接电报站和电话交换机，使用BFS扫描电缆
 * 使用数据库存储网络拓扑
 */
public class CableNetwork extends AbstractNetwork {

    /**
     * In-flight messages keyed by the id from getNetworkId, held only in memory; entries under a
     * key are pruned only when startTransmission next runs with that same key.
     */
    private final Map<String, List<ActiveTransmission>> activeTransmissions = new HashMap<>();

    /**
     * loadFromDatabase runs once, after the base constructor and this class's field setup, so the
     * node and connection maps are filled as soon as the network exists.
     */
    public CableNetwork(MineCommunicationR plugin) {
        super(plugin);
        // 启动时加载网络拓扑
        loadFromDatabase();
    }

    @Override
    protected String getNetworkPrefix() {
        return "CABLE";
    }

    /**
     * Path checks read the current block at every location, so a path that was valid when scanned
     * fails here once any of its chains has been broken or replaced.
     */
    @Override
    protected boolean isValidPath(List<Location> path) {
        return isValidCablePath(path);
    }

    @Override
    public String getNetworkType() {
        return "CABLE";
    }

    /**
     * Re-adding an existing id replaces the node object, but putIfAbsent keeps its adjacency list,
     * so its links survive; the row is written on the data manager's async executor, so the
     * database can lag behind the maps.
     */
    @Override
    public void addNode(NetworkNode node) {
        nodes.put(node.getNodeId(), node);
        connections.putIfAbsent(node.getNodeId(), new ArrayList<>());

        // 异步保存到数据库
        saveNodeToDatabase(node);
    }

    /**
     * Stores the node as a JSON object with id, type name, world name and block coordinates; a
     * null world or type is stored as null instead of failing. Errors are logged and swallowed, so
     * the caller never learns that a write failed.
     */
    private void saveNodeToDatabase(NetworkNode node) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                String nodeId = node.getNodeId();
                Location loc = node.getLocation();
                String worldName = loc.getWorld() != null ? loc.getWorld().getName() : null;

                // 将节点信息存储为节点类型的特殊条目
                Map<String, Object> nodeData = new HashMap<>();
                nodeData.put("nodeId", nodeId);
                nodeData.put("type", node.getNodeType() != null ? node.getNodeType().name() : null);
                nodeData.put("world", worldName);
                nodeData.put("x", loc.getBlockX());
                nodeData.put("y", loc.getBlockY());
                nodeData.put("z", loc.getBlockZ());
                String jsonData = gson.toJson(nodeData);

                // MERGE with KEY updates the row matching (device_a_id, device_b_id,
                // connection_type) or inserts one, but a NULL device_b_id never matches, so the
                // old node row is deleted first. Node rows use getNodeConnectionType, which
                // keeps them apart from link rows.
                deleteNodeRow(nodeId);
                try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                        .prepareStatement("MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)")) {
                    stmt.setString(1, nodeId);
                    stmt.setString(2, null); // 节点条目没有 device_b
                    stmt.setString(3, getNodeConnectionType());
                    stmt.setString(4, jsonData);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "保存电缆网络节点失败: " + node.getNodeId(), e);
            }
        });
    }

    /**
     * Both ids must already be nodes and every path location must currently be a chain, otherwise
     * the call returns silently. The link is added to both adjacency lists; this method does not
     * check for an existing link, which applyScannedConnections does before calling it.
     */
    @Override
    public void connectNodes(String nodeId1, String nodeId2, List<Location> cablePath) {
        if (!nodes.containsKey(nodeId1) || !nodes.containsKey(nodeId2)) {
            return;
        }

        // 验证电缆路径有效性
        if (!isValidCablePath(cablePath)) {
            return;
        }

        connections.get(nodeId1).add(nodeId2);
        connections.get(nodeId2).add(nodeId1);

        // 异步保存连接到数据库
        saveConnectionToDatabase(nodeId1, nodeId2, cablePath);
    }

    /**
     * Path points keep only the world name and block coordinates, so fractional positions and
     * facing are dropped.
     */
    private void saveConnectionToDatabase(String nodeId1, String nodeId2, List<Location> cablePath) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                // 将 Location 列表转换为可序列化格式
                List<Map<String, Object>> pathData = new ArrayList<>();
                for (Location loc : cablePath) {
                    Map<String, Object> point = new HashMap<>();
                    point.put("world", loc.getWorld() != null ? loc.getWorld().getName() : null);
                    point.put("x", loc.getBlockX());
                    point.put("y", loc.getBlockY());
                    point.put("z", loc.getBlockZ());
                    pathData.add(point);
                }

                Map<String, Object> connectionData = new HashMap<>();
                connectionData.put("path", pathData);
                String jsonData = gson.toJson(connectionData);

                // 确保 device_a < device_b 以避免重复
                String firstId = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
                String secondId = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

                // Because the ids are ordered, a call with ("b", "a") after one with ("a", "b")
                // matches the same key and overwrites the stored path instead of adding a second
                // row.
                try (PreparedStatement stmt = plugin.getDataManager().getConnection()
                        .prepareStatement("MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)")) {
                    stmt.setString(1, firstId);
                    stmt.setString(2, secondId);
                    stmt.setString(3, getConnectionType());
                    stmt.setString(4, jsonData);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "保存电缆连接失败: " + nodeId1 + " -> " + nodeId2, e);
            }
        });
    }

    /**
     * An empty path passes, since there is nothing to reject; each location needs a world so its
     * block can be read.
     */
    private boolean isValidCablePath(List<Location> path) {
        for (Location loc : path) {
            Block block = loc.getBlock();
            if (!isCableBlock(block)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums straight-line distances between consecutive nodes of a node-id path, not the cable
     * length, and caps the product at 1.0. Example: hops of 10 and 20 blocks at 0.02 per block
     * give 30 × 0.02 = 0.6, while a 100-block route gives 2.0 and returns 1.0. Every id in the
     * path must be a known node.
     */
    public double calculateAttenuation(List<String> path, double attenuationPerBlock) {
        if (path.size() < 2) {
            return 0;
        }

        double totalDistance = 0;
        for (int i = 0; i < path.size() - 1; i++) {
            Location loc1 = nodes.get(path.get(i)).getLocation();
            Location loc2 = nodes.get(path.get(i + 1)).getLocation();
            totalDistance += loc1.distance(loc2);
        }

        return Math.min(1.0, totalDistance * attenuationPerBlock);
    }

    /**
     * 扫描电缆网络，查找所有电报站连接
     * 使用BFS方式从起始位置扫描连续电缆，记录路径，并检测环路
     *
     * @param startLocation 起始设备位置
     * @param startNodeId 起始设备的节点ID
     * @return 扫描结果，包含连接的目标节点ID列表和路径信息
     */
    public ScanResult scanCableNetwork(Location startLocation, String startNodeId) {
        // A single visited set serves the whole walk, so each chain block is expanded at most once
        // however many routes reach it.
        ScanResult result = new ScanResult();
        Set<String> visitedBlocks = new HashSet<>();

        scanFromLocation(startLocation, startNodeId, visitedBlocks, result);

        return result;
    }

    /**
     * 从指定位置开始扫描
     */
    private void scanFromLocation(Location start, String sourceNodeId, Set<String> visited, ScanResult result) {
        // Each queued state carries its own copy of the chain path from the first cable up to its
        // predecessor; when dequeued, the cable appends itself. A station found next to it is
        // therefore recorded with the full path, ending at the chain that touches the station. A
        // station seen again from a later cable replaces its earlier entry in ScanResult, and in
        // breadth-first order that later path is never shorter. The source device is excluded by
        // id, so sourceNodeId must have the same world_x_y_z_type form as generateNodeIdFromBlock.
        Queue<ScanState> queue = new LinkedList<>();

        // 找到所有与起点相邻的电缆
        for (Location adjacent : getAdjacentLocations(start)) {
            // Only chains touching the start seed the queue; the start position itself is never
            // marked visited.
            String adjKey = toLocationKey(adjacent);
            if (!visited.contains(adjKey) && isCableBlock(adjacent.getBlock())) {
                queue.offer(new ScanState(adjacent, new ArrayList<>()));
            }
        }

        while (!queue.isEmpty()) {
            ScanState state = queue.poll();
            Location current = state.location;
            String currentKey = toLocationKey(current);

            // A cable can be queued by two neighbours before it is dequeued, so the second state
            // is dropped here.
            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);

            Block block = current.getBlock();
            if (isCableBlock(block)) {
                // 继续扫描电缆
                state.path.add(current);

                for (Location adjacent : getAdjacentLocations(current)) {
                    Block adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);

                    if (isCableBlock(adjBlock)) {
                        if (!visited.contains(adjKey)) {
                            queue.offer(new ScanState(adjacent, new ArrayList<>(state.path)));
                        } else {
                            // 检测环路：如果相邻位置已经被访问过，说明存在环路
                            // 排除紧挨着前一个电缆的情况（正常路径）
                            int pathSize = state.path.size();
                            // A visited neighbour that is not the cable just before this one means
                            // two routes meet. Example: four chains in a ring A, B, C, D entered
                            // at A; B and D are queued from A, and C, reached from B with path [A,
                            // B, C], finds D already visited but not its predecessor, so the ring
                            // is flagged with D as the loop location.
                            boolean isDirectPredecessor = pathSize >= 2 && toLocationKey(state.path.get(pathSize - 2)).equals(adjKey);
                            if (!isDirectPredecessor) {
                                result.setHasLoop(true);
                                result.addLoopLocation(adjacent);
                            }
                        }
                    } else if (isTelegraphStation(adjBlock)) {
                        // 找到电报站，记录连接和路径
                        String targetNodeId = generateNodeIdFromBlock(adjBlock);
                        if (!targetNodeId.equals(sourceNodeId)) {
                            result.addConnection(sourceNodeId, targetNodeId, state.path);
                        }
                    }
                }
            }
        }
    }

    /**
     * 扫描并查找电话交换机
     * 使用BFS查找从指定位置相连的电缆网络中是否有电话交换机
     *
     * @param startLocation 起始位置
     * @return 找到的电话交换机方块，如果没找到返回null
     */
    public Block scanForTelephoneExchange(Location startLocation) {
        // Breadth-first walk over chain blocks that returns the first exchange found next to any
        // reached chain, so the exchange the fewest chain hops away wins. An exchange at
        // startLocation itself is also found, because it neighbours every cable next to the start.
        // Returns null when no exchange touches the run, including when no chain touches
        // startLocation.
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();

        // 从起点相邻的电缆开始
        for (Location adjacent : getAdjacentLocations(startLocation)) {
            if (isCableBlock(adjacent.getBlock())) {
                queue.offer(adjacent);
            }
        }

        while (!queue.isEmpty()) {
            Location current = queue.poll();
            String currentKey = toLocationKey(current);

            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);

            Block block = current.getBlock();
            if (isCableBlock(block)) {
                // 检查相邻方块
                for (Location adjacent : getAdjacentLocations(current)) {
                    Block adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);

                    if (isCableBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                    } else if (isTelephoneExchange(adjBlock)) {
                        // 找到电话交换机
                        return adjBlock;
                    }
                }
            }
        }

        return null; // 未找到电话交换机
    }

    /**
     * 检查两个位置是否通过铁索电缆连通
     * 使用BFS从location1开始搜索，看是否能到达location2的相邻位置
     * 如果找到，返回true；如果循环查找整个网络都找不到，返回false
     *
     * @param location1 起始位置1（电报站/电话交换机）
     * @param location2 起始位置2（电报站/电话交换机）
     * @return 如果两个位置通过电缆连通返回true，否则返回false
     */
    public boolean isConnectedViaCable(Location location1, Location location2) {
        // Walks the chain run touching location1 and returns true once any reached chain is a face
        // neighbour of location2; the block at location2 is not inspected. Different or missing
        // worlds give false without a walk, and so does a location1 with no adjacent chain.
        if (location1.getWorld() == null || location2.getWorld() == null) {
            return false;
        }
        if (!location1.getWorld().equals(location2.getWorld())) {
            return false;
        }

        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();

        // 从 location1 相邻的电缆开始搜索
        for (Location adjacent : getAdjacentLocations(location1)) {
            if (isCableBlock(adjacent.getBlock())) {
                queue.offer(adjacent);
            }
        }

        int targetX = location2.getBlockX();
        int targetY = location2.getBlockY();
        int targetZ = location2.getBlockZ();

        while (!queue.isEmpty()) {
            Location current = queue.poll();
            String currentKey = toLocationKey(current);

            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);

            Block block = current.getBlock();
            if (isCableBlock(block)) {
                // 检查相邻方块是否有 location2
                for (Location adjacent : getAdjacentLocations(current)) {
                    // The target test comes before the block read, so location2 is matched even
                    // though it is not a chain and is never queued.
                    if (adjacent.getBlockX() == targetX &&
                        adjacent.getBlockY() == targetY &&
                        adjacent.getBlockZ() == targetZ) {
                        // 找到了！location2 与当前电缆相邻
                        return true;
                    }

                    // 继续搜索相邻的电缆
                    Block adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    if (isCableBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                    }
                }
            }
        }

        // 搜索完整个可达电缆网络都没找到 location2
        return false;
    }

    /**
     * 获取从 location1 到 location2 的电缆路径
     * 如果连通，返回路径上所有的电缆位置；如果不连通，返回空列表
     *
     * @param location1 起始位置
     * @param location2 结束位置
     * @return 电缆路径的 Location 列表，如果不连通则为空列表
     */
    public List<Location> getCablePath(Location location1, Location location2) {
        // Uses the same walk as isConnectedViaCable, but parentMap records for each queued chain
        // the block that queued it. The first cables map to location1, so following parents back
        // stops there. The result runs from the chain touching location1 to the chain touching
        // location2, with both devices left out. Example: stations at x=0 and x=4 with chains at
        // x=1..3 in one row give [x=1, x=2, x=3].
        if (location1.getWorld() == null || location2.getWorld() == null) {
            return Collections.emptyList();
        }
        if (!location1.getWorld().equals(location2.getWorld())) {
            return Collections.emptyList();
        }

        // 用于重建路径的映射（key -> 前驱位置）
        Map<String, Location> parentMap = new HashMap<>();
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();

        int targetX = location2.getBlockX();
        int targetY = location2.getBlockY();
        int targetZ = location2.getBlockZ();

        // 从 location1 相邻的电缆开始搜索
        for (Location adjacent : getAdjacentLocations(location1)) {
            if (isCableBlock(adjacent.getBlock())) {
                queue.offer(adjacent);
                parentMap.put(toLocationKey(adjacent), location1);
            }
        }

        Location targetCable = null;

        while (!queue.isEmpty()) {
            Location current = queue.poll();
            String currentKey = toLocationKey(current);

            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);

            Block block = current.getBlock();
            if (isCableBlock(block)) {
                // 检查相邻方块是否有 location2
                for (Location adjacent : getAdjacentLocations(current)) {
                    if (adjacent.getBlockX() == targetX &&
                        adjacent.getBlockY() == targetY &&
                        adjacent.getBlockZ() == targetZ) {
                        // 找到了！记录目标电缆
                        targetCable = current;
                        // This break leaves only the neighbour loop; the check after the loop also
                        // stops the outer walk.
                        break;
                    }

                    // 继续搜索相邻的电缆
                    Block adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    if (isCableBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                        // A chain queued twice before it is dequeued keeps the parent from the
                        // later offer.
                        parentMap.put(adjKey, current);
                    }
                }

                if (targetCable != null) {
                    break;
                }
            }
        }

        // 如果没找到路径，返回空列表
        if (targetCable == null) {
            return Collections.emptyList();
        }

        // 从 targetCable 回溯到 location1，只返回电缆位置
        List<Location> path = new ArrayList<>();
        String location1Key = toLocationKey(location1);
        Location current = targetCable;
        // Stops on reaching location1's key; the null test ends the walk if a parent entry is
        // missing.
        while (current != null && !toLocationKey(current).equals(location1Key)) {
            path.add(0, current);  // 插入到列表开头，保持顺序
            current = parentMap.get(toLocationKey(current));
        }

        return path;
    }

    /**
     * 检查方块是否是铁索或铜链
     */
    public boolean isCableBlock(Block block) {
        // Only these two chain materials count as cable; any other block, devices included, ends a
        // walk.
        Material type = block.getType();
        return type == Material.IRON_CHAIN || type == Material.COPPER_CHAIN;
    }

    /**
     * 检查两个位置是否通过电缆连通
     * 使用 BFS 从 location1 相邻的电缆开始搜索，看是否能到达 location2 的相邻位置
     *
     * @param location1 起始位置
     * @param location2 目标位置
     * @param boundaryTypes 边界设备类型列表（当前未使用）
     * @return 如果两个位置通过电缆连通返回 true
     */
    public boolean isDirectlyConnectedViaCable(Location location1, Location location2, String... boundaryTypes) {
        // Gives the same answer as isConnectedViaCable for the same two locations.
        if (location1.getWorld() == null || location2.getWorld() == null) {
            return false;
        }
        if (!location1.getWorld().equals(location2.getWorld())) {
            return false;
        }

        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();

        // 从 location1 相邻的电缆开始搜索
        for (Location adjacent : getAdjacentLocations(location1)) {
            if (isCableBlock(adjacent.getBlock())) {
                queue.offer(adjacent);
            }
        }

        int targetX = location2.getBlockX();
        int targetY = location2.getBlockY();
        int targetZ = location2.getBlockZ();

        while (!queue.isEmpty()) {
            Location current = queue.poll();
            String currentKey = toLocationKey(current);

            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);

            Block block = current.getBlock();
            if (isCableBlock(block)) {
                // 检查相邻方块是否有 location2
                for (Location adjacent : getAdjacentLocations(current)) {
                    if (adjacent.getBlockX() == targetX &&
                        adjacent.getBlockY() == targetY &&
                        adjacent.getBlockZ() == targetZ) {
                        // 找到了！location2 与当前电缆相邻
                        return true;
                    }

                    // 继续搜索相邻的电缆
                    Block adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    if (isCableBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                    }
                }
            }
        }

        // 搜索完整个可达电缆网络都没找到 location2
        return false;
    }

    private boolean isTelegraphStation(Block block) {
        return isDeviceOfType(block, "telegraph");
    }

    private boolean isTelephoneDevice(Block block) {
        return isDeviceOfType(block, "telephone");
    }

    private boolean isTelephoneExchange(Block block) {
        return isDeviceOfType(block, "telephone_exchange");
    }

    /**
     * Reads the plugin's device-type string from the block's persistent data; a block without a
     * tile state, or without the key, matches no type. The match is exact, so "telephone" does not
     * match a "telephone_exchange" block.
     */
    private boolean isDeviceOfType(Block block, String expectedType) {
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = plugin.getPdcManager().getKeys();
            String deviceType = pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
            return expectedType.equals(deviceType);
        }
        return false;
    }

    /**
     * Same lookup as isDeviceOfType, but returns the raw string, or null for a block without a
     * tile state or without the key.
     */
    private String getDeviceType(Block block) {
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = plugin.getPdcManager().getKeys();
            return pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Builds world_x_y_z_type from the block, with "unknown" when no type is stored. Example: a
     * telegraph block at 10, 64, -5 in a world named "world" yields "world_10_64_-5_telegraph".
     */
    private String generateNodeIdFromBlock(Block block) {
        String type = null;
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = plugin.getPdcManager().getKeys();
            type = pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
        }
        return block.getWorld().getName() + "_" +
                block.getX() + "_" +
                block.getY() + "_" +
                block.getZ() + "_" +
                (type != null ? type : "unknown");
    }

    /**
     * 将 Location 转换为字符串键
     */
    private String toLocationKey(Location loc) {
        // Any two locations inside the same block give the same key, because coordinates are taken
        // as block integers; the location's world must be non-null.
        return loc.getWorld().getName() + "_" + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    /**
     * 获取相邻的 Location 列表
     */
    public List<Location> getAdjacentLocations(Location loc) {
        // Returns the six face neighbours in the same world and never diagonals, so chains that
        // touch only at an edge or corner are not connected. Coordinates are whole block corners.
        List<Location> adjacent = new ArrayList<>();
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        adjacent.add(new Location(world, x + 1, y, z));
        adjacent.add(new Location(world, x - 1, y, z));
        adjacent.add(new Location(world, x, y + 1, z));
        adjacent.add(new Location(world, x, y - 1, z));
        adjacent.add(new Location(world, x, y, z + 1));
        adjacent.add(new Location(world, x, y, z - 1));

        return adjacent;
    }

    /**
     * BFS扫描状态
     */
    private static class ScanState {
        /**
         * The path belongs to this state alone; child states receive copies, so appending here
         * never changes a sibling's path.
         */
        Location location;
        List<Location> path;

        ScanState(Location location, List<Location> path) {
            this.location = location;
            this.path = path;
        }
    }

    /**
     * 电缆网络扫描结果
     */
    public static class ScanResult {
        /**
         * Keys have the form "sourceId->targetId", and each stored path is a copy of the scan path
         * at the moment the station was found.
         */
        private final Map<String, List<Location>> connections = new HashMap<>(); // "sourceId->targetId" -> path
        private boolean hasLoop = false;
        private final List<Location> loopLocations = new ArrayList<>();

        void addConnection(String sourceId, String targetId, List<Location> path) {
            String key = sourceId + "->" + targetId;
            connections.put(key, new ArrayList<>(path));
        }

        void setHasLoop(boolean hasLoop) {
            this.hasLoop = hasLoop;
        }

        void addLoopLocation(Location location) {
            loopLocations.add(location);
        }

        public boolean hasLoop() {
            return hasLoop;
        }

        public List<Location> getLoopLocations() {
            return loopLocations;
        }

        public Map<String, List<Location>> getConnections() {
            return connections;
        }

        public boolean hasConnections() {
            return !connections.isEmpty();
        }

        /**
         * Takes the text after the first "->"; the idx > 0 test skips keys whose source part is
         * empty.
         */
        public List<String> getTargetNodeIds() {
            List<String> targets = new ArrayList<>();
            for (String key : connections.keySet()) {
                int idx = key.indexOf("->");
                if (idx > 0) {
                    targets.add(key.substring(idx + 2));
                }
            }
            return targets;
        }

        /**
         * Returns null when the scan found no such pair.
         */
        public List<Location> getPathTo(String sourceId, String targetId) {
            return connections.get(sourceId + "->" + targetId);
        }
    }

    /**
     * 应用扫描结果，将所有发现的电报站连接添加到网络中
     *
     * @param sourceNodeId 源节点ID
     * @param result 扫描结果
     */
    public void applyScannedConnections(String sourceNodeId, ScanResult result) {
        // A target that is not yet a node is placed at the first telegraph station beside the last
        // cable of its path, which is the chain the scan found it from. A link is added only when
        // both ends are nodes; connectNodes then re-checks the path blocks and drops the link if
        // sourceNodeId is unknown or a chain has changed since the scan.
        for (Map.Entry<String, List<Location>> entry : result.getConnections().entrySet()) {
            String key = entry.getKey();
            String targetNodeId = key.substring(key.indexOf("->") + 2);
            List<Location> path = entry.getValue();

            // 如果目标节点不在网络中，添加它
            if (!hasNode(targetNodeId) && !path.isEmpty()) {
                Location lastCable = path.get(path.size() - 1);
                for (Location adj : getAdjacentLocations(lastCable)) {
                    if (isTelegraphStation(adj.getBlock())) {
                        addNode(new BasicNetworkNode(targetNodeId, adj, NetworkNode.NodeType.TELEGRAPH_STATION));
                        break;
                    }
                }
            }

            // 连接节点（双向）- 检查是否已连接
            if (hasNode(targetNodeId) && !isDirectlyConnected(sourceNodeId, targetNodeId)) {
                connectNodes(sourceNodeId, targetNodeId, path);
            }
        }
    }

    /**
     * Looks only in nodeId1's adjacency list; an unknown id gives an empty list and so false.
     */
    private boolean isDirectlyConnected(String nodeId1, String nodeId2) {
        return connections.getOrDefault(nodeId1, Collections.emptyList()).contains(nodeId2);
    }

    /**
     * 尝试传输消息，检测碰撞
     *
     * @param sourceNodeId 发送方节点ID
     * @param messageContent 消息内容
     * @param durationTicks 传输时长（tick，20tick=1秒）
     * @return TransmissionResult 传输结果，包含是否碰撞和碰撞的消息
     */
    public TransmissionResult startTransmission(String sourceNodeId, String messageContent, long durationTicks) {
        // A transmission collides when any earlier one on the same connected component has not yet
        // ended, with the component named by getNetworkId. Expired entries are removed first, and
        // one ending exactly now still counts, since only endTime < now is removed. The new
        // transmission is recorded even on collision. Example: a 40-tick message started at t ms
        // ends at t + 2000, so a second message at t + 1500 collides and its result lists the
        // first message, then itself.
        String networkId = getNetworkId(sourceNodeId);
        List<ActiveTransmission> currentTransmissions = activeTransmissions.computeIfAbsent(networkId, k -> new ArrayList<>());

        long currentTime = System.currentTimeMillis();

        // 清理过期的传输
        currentTransmissions.removeIf(t -> t.endTime < currentTime);

        // 检查是否有碰撞
        boolean hasCollision = !currentTransmissions.isEmpty();
        List<String> collidedMessages = new ArrayList<>();

        if (hasCollision) {
            // 如果之前有传输，现在有碰撞，收集所有碰撞消息
            for (ActiveTransmission t : currentTransmissions) {
                collidedMessages.add(t.messageContent);
            }
            collidedMessages.add(messageContent);
        }

        // 添加新传输
        long endTime = currentTime + (durationTicks * 50L); // 20tick=1000ms，即1tick=50ms
        currentTransmissions.add(new ActiveTransmission(sourceNodeId, messageContent, endTime));

        return new TransmissionResult(hasCollision, collidedMessages);
    }

    /**
     * 获取网络标识ID（所有连通节点的排序组合）
     */
    private String getNetworkId(String nodeId) {
        // Sorting makes the id independent of walk order: a component of "b" and "a" gives "a,b"
        // from either node. Adding or removing any node in the component changes the id.
        List<String> connectedNodes = getAllConnectedNodes(nodeId);
        connectedNodes.sort(String::compareTo);
        return String.join(",", connectedNodes);
    }

    /**
     * 活跃传输记录
     */
    private static class ActiveTransmission {
        /**
         * One message on a network, counted as active until endTime in wall-clock milliseconds.
         */
        final String sourceNodeId;
        final String messageContent;
        final long endTime;

        ActiveTransmission(String sourceNodeId, String messageContent, long endTime) {
            this.sourceNodeId = sourceNodeId;
            this.messageContent = messageContent;
            this.endTime = endTime;
        }
    }

    /**
     * 传输结果
     */
    public static class TransmissionResult {
        /**
         * collidedMessages is empty when there was no collision; otherwise it holds every
         * still-active message, followed by the new one.
         */
        private final boolean collision;
        private final List<String> collidedMessages;

        TransmissionResult(boolean collision, List<String> collidedMessages) {
            this.collision = collision;
            this.collidedMessages = collidedMessages;
        }

        public boolean hasCollision() {
            return collision;
        }

        public List<String> getCollidedMessages() {
            return collidedMessages;
        }
    }

}
