/*
 * Models a fiber network of switch blocks joined by glass-pane cables and tracks a bandwidth
 * budget for each switch. Nodes and links are kept in memory and written to the network_topology
 * table on a background task. A caller asks requestBandwidth for capacity. The request is granted
 * at once and recorded as a timed usage record, or rejected, or queued, depending on
 * overload_mode. A timer started in the constructor retries the head of each switch's queue once
 * per second. Breadth-first scans over glass panes find which switches are wired together, and
 * applyScannedConnections turns a scan into nodes and links.
 */
package io.eldevan.mineCommunicationR.core.network;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Works alongside the nodes and connections maps from AbstractNetwork, and every per-node map here
 * is keyed by the same node id string.
 */
public class FiberNetwork extends AbstractNetwork {

    /**
     * Capacity of each node, keyed by node id and filled by processNodeData, addNode and
     * setNodeBandwidth. Unknown ids read as 0.0 in every getter.
     */
    private final Map<String, Double> bandwidth = new HashMap<>();
    /**
     * 带宽使用追踪器
     * Key: nodeId（光纤交换机ID）
     * Value: 当前正在使用的带宽记录列表
     */
    private final Map<String, List<BandwidthUsageRecord>> bandwidthUsageTracker = new ConcurrentHashMap<>();

    /**
     * 带宽排队机制 - 按交换机分队列（FIFO）
     * Key: nodeId（光纤交换机ID）
     * Value: 带宽排队传输队列
     */
    private final Map<String, Queue<QueuedFiberTransmission>> fiberTransmissionQueue = new ConcurrentHashMap<>();
    
    /**
     * 光纤节点供电状态 - 追踪哪些交换机有能源供电
     * Key: nodeId（光纤交换机ID）
     * Value: 是否有供电
     */
    private final Map<String, Boolean> nodePowerStatus = new ConcurrentHashMap<>();

    /**
     * Falls back to this configured value when a block has no stored bandwidth in
     * loadNodeBandwidthFromPDC.
     */
    private final double defaultBandwidth;
    /**
     * Together with maxBandwidth, sets the inclusive range that setNodeBandwidth accepts.
     */
    private final double minBandwidth;
    private final double maxBandwidth;
    private final long bandwidthWindow;
    /**
     * Given in ticks. recordBandwidthUsage turns it into milliseconds at 50 ms per tick, so the
     * default of 20 holds each reservation for 1000 ms.
     */
    private final long transmissionDuration;
    /**
     * Only the exact string "reject" turns overload into refusal; any other value, including a
     * typo, makes requestBandwidth queue instead.
     */
    private final String overloadMode;
    /**
     * Per-switch queue cap; once a queue holds this many entries, enqueueTransmission refuses
     * further ones.
     */
    private final int maxQueueSize;
    
    // 带宽计算常量
    private final double baseBandwidthPerMessage;
    /**
     * With the defaults of 1.0 base and 0.01 per char, a 200-character message costs 1.0 + 2.0 =
     * 3.0 bandwidth units.
     */
    private final double bandwidthPerChar;
    
    // 光纤信号传播速度
    private final double signalSpeed;

    /**
     * Every config-backed field is assigned before loadFromDatabase and startQueueProcessor run,
     * so anything they reach already sees final values.
     */
    public FiberNetwork(MineCommunicationR plugin) {
        super(plugin);
        var config = plugin.getConfigManager().getConfig();
        this.defaultBandwidth = config.getDouble("systems.fiber.default_bandwidth", DeviceConstants.DEFAULT_NETWORK_BANDWIDTH);
        this.minBandwidth = config.getDouble("systems.fiber.min_bandwidth", 10.0);
        this.maxBandwidth = config.getDouble("systems.fiber.max_bandwidth", 10000.0);
        this.bandwidthWindow = config.getLong("systems.fiber.bandwidth_window", 100);
        this.transmissionDuration = config.getLong("systems.fiber.transmission_duration", 20);
        this.overloadMode = config.getString("systems.fiber.overload_mode", "queue");
        this.maxQueueSize = config.getInt("systems.fiber.max_queue_size", 20);
        
        // 加载带宽计算常量
        this.baseBandwidthPerMessage = config.getDouble("systems.fiber.base_bandwidth_per_message", 1.0);
        this.bandwidthPerChar = config.getDouble("systems.fiber.bandwidth_per_char", 0.01);
        
        // 加载光纤信号传播速度
        this.signalSpeed = config.getDouble("systems.fiber.signal_speed", 20.0);
        
        // Loads stored topology through the base class before the queue timer starts.
        loadFromDatabase();
        // The repeating queue task is registered here, once for each constructed network.
        startQueueProcessor();
    }

    @Override
    protected String getNetworkPrefix() {
        return "FIBER";
    }

    @Override
    protected boolean isValidPath(List<Location> path) {
        return isValidFiberPath(path);
    }

    @Override
    public String getNetworkType() {
        return "FIBER";
    }

    /**
     * Rebuilds one node from its stored JSON map. It runs without writing back to the database,
     * since the data already came from there.
     */
    @Override
    protected void processNodeData(String nodeId, Map<String, Object> nodeData) {
        String worldName = (String) nodeData.get("world");
        // Rows whose world is missing or not loaded are skipped silently, so those nodes stay out
        // of memory until a later load.
        if (worldName == null) return;
        var world = plugin.getServer().getWorld(worldName);
        if (world == null) return;

        // The coordinates are written as ints in saveNodeToDatabase but read here as Double, so
        // the parsed map must hold floating-point numbers.
        int x = ((Double) nodeData.get("x")).intValue();
        int y = ((Double) nodeData.get("y")).intValue();
        int z = ((Double) nodeData.get("z")).intValue();
        Location loc = new Location(world, x, y, z);

        String typeStr = (String) nodeData.get("type");
        // A null type is allowed, but a type name that does not match a NodeType constant makes
        // valueOf throw.
        var nodeType = typeStr != null ? NetworkNode.NodeType.valueOf(typeStr) : null;
        double bw = nodeData.get("bandwidth") != null ? ((Double) nodeData.get("bandwidth")).doubleValue() : DeviceConstants.DEFAULT_NETWORK_BANDWIDTH;

        var node = new BasicNetworkNode(nodeId, loc, nodeType);
        nodes.put(nodeId, node);
        connections.putIfAbsent(nodeId, new ArrayList<>());
        bandwidth.put(nodeId, bw);
    }

    /**
     * Clears all four per-node maps before the base removal. A later node with the same id
     * therefore starts with no queue and no usage, and isNodePowered treats it as powered again.
     */
    @Override
    public void removeNode(String nodeId) {
        bandwidth.remove(nodeId);
        fiberTransmissionQueue.remove(nodeId);
        bandwidthUsageTracker.remove(nodeId);
        nodePowerStatus.remove(nodeId);
        super.removeNode(nodeId);
    }

    /**
     * Uses the DeviceConstants default, not the configured default_bandwidth field.
     */
    @Override
    public void addNode(NetworkNode node) {
        addNode(node, DeviceConstants.DEFAULT_NETWORK_BANDWIDTH);
    }

    /**
     * Updates memory first and then schedules the database write, so the in-memory node exists
     * even if the async save later fails and is only logged.
     */
    public void addNode(NetworkNode node, double bandwidthMbps) {
        nodes.put(node.getNodeId(), node);
        connections.putIfAbsent(node.getNodeId(), new ArrayList<>());
        bandwidth.put(node.getNodeId(), bandwidthMbps);
        saveNodeToDatabase(node, bandwidthMbps);
    }

    private void saveNodeToDatabase(NetworkNode node, double bandwidthMbps) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                String nodeId = node.getNodeId();
                var loc = node.getLocation();
                // A location without a world is stored with a null world, and processNodeData will
                // later skip that row.
                String worldName = loc.getWorld() != null ? loc.getWorld().getName() : null;

                Map<String, Object> nodeData = new HashMap<>();
                nodeData.put("nodeId", nodeId);
                nodeData.put("type", node.getNodeType() != null ? node.getNodeType().name() : null);
                nodeData.put("world", worldName);
                nodeData.put("x", loc.getBlockX());
                nodeData.put("y", loc.getBlockY());
                nodeData.put("z", loc.getBlockZ());
                nodeData.put("bandwidth", bandwidthMbps);
                String jsonData = gson.toJson(nodeData);

                // A NULL device B never matches the MERGE key, so the old node row is deleted first.
                deleteNodeRow(nodeId);
                try (var stmt = plugin.getDataManager().getConnection().prepareStatement(
                        "MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)")) {
                    stmt.setString(1, nodeId);
                    stmt.setString(2, null);  // 节点记录不需要设备B
                    stmt.setString(3, getNodeConnectionType());
                    stmt.setString(4, jsonData);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                // Failures are only logged; the in-memory node remains.
                plugin.getLogger().log(Level.WARNING, "保存光纤网络节点失败: " + node.getNodeId(), e);
            }
        });
    }

    /**
     * Links two known nodes in both directions, but only if every block of the path is currently a
     * glass pane. Otherwise it returns without any change or error.
     */
    @Override
    public void connectNodes(String nodeId1, String nodeId2, List<Location> fiberPath) {
        if (!nodes.containsKey(nodeId1) || !nodes.containsKey(nodeId2)) return;
        if (!isValidFiberPath(fiberPath)) return;

        // The lists exist because addNode and processNodeData putIfAbsent them. A repeated call
        // appends a duplicate entry, which applyScannedConnections avoids with
        // isDirectlyConnected.
        connections.get(nodeId1).add(nodeId2);
        connections.get(nodeId2).add(nodeId1);

        saveConnectionToDatabase(nodeId1, nodeId2, fiberPath);
    }

    private void saveConnectionToDatabase(String nodeId1, String nodeId2, List<Location> fiberPath) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                // The path is stored as world name plus block coordinates, one map per point,
                // under the "path" key.
                List<Map<String, Object>> pathData = new ArrayList<>();
                for (Location loc : fiberPath) {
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

                // Orders the pair so one link always maps to the same MERGE key whichever
                // direction was used. For example, ("n2", "n1") and ("n1", "n2") both give a =
                // "n1" and b = "n2".
                String a = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
                String b = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

                try (var stmt = plugin.getDataManager().getConnection().prepareStatement(
                        "MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)")) {
                    stmt.setString(1, a);
                    stmt.setString(2, b);
                    stmt.setString(3, getConnectionType());
                    stmt.setString(4, jsonData);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "保存光纤连接失败: " + nodeId1 + " -> " + nodeId2, e);
            }
        });
    }

    /**
     * An empty path passes, because the loop has nothing to reject. Each block's type is read live
     * from the world at call time.
     */
    private boolean isValidFiberPath(List<Location> path) {
        for (Location loc : path) {
            var block = loc.getBlock();
            if (block.getType() != Material.GLASS_PANE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums straight-line block distances between consecutive nodes, treats one block as one metre
     * (dividing by 1000 gives km), divides by the speed to get seconds and multiplies by 1000 to
     * get milliseconds. For example, 500 blocks at 200000 km/s gives 0.0025 ms, which truncates to
     * 0. Every id in the path must be present in nodes.
     */
    public long calculateDelay(List<String> path, double lightSpeedKmPerS) {
        if (path.size() < 2) return 0;
        double totalDistanceKm = 0;
        for (int i = 0; i < path.size() - 1; i++) {
            var loc1 = nodes.get(path.get(i)).getLocation();
            var loc2 = nodes.get(path.get(i + 1)).getLocation();
            totalDistanceKm += loc1.distance(loc2) / 1000.0;
        }
        return (long) ((totalDistanceKm / lightSpeedKmPerS) * 1000);
    }

    /**
     * Compares against total capacity only, ignoring reservations currently held. An unknown node
     * has 0.0, so only a requirement of 0 or less passes.
     */
    public boolean hasEnoughBandwidth(String nodeId, double requiredBandwidth) {
        return bandwidth.getOrDefault(nodeId, 0.0) >= requiredBandwidth;
    }

    public double getNodeBandwidth(String nodeId) {
        return bandwidth.getOrDefault(nodeId, 0.0);
    }

    /**
     * 获取节点带宽（别名）
     * @deprecated 请使用 getNodeBandwidth()
     */
    @Deprecated
    public double getBandwidth(String nodeId) {
        return getNodeBandwidth(nodeId);
    }

    /**
     * 获取节点当前带宽占用
     * @param nodeId 节点ID
     * @return 当前占用的带宽
     */
    public double getCurrentBandwidthUsage(String nodeId) {
        // Expired records are pruned first, so the sum covers only reservations still in force.
        // For example, capacity 100 with live records of 30 and 25 reports 55.
        cleanupExpiredBandwidthRecords(nodeId);
        var records = bandwidthUsageTracker.get(nodeId);
        if (records == null || records.isEmpty()) {
            return 0;
        }
        return records.stream().mapToDouble(r -> r.bandwidth).sum();
    }

    /**
     * 记录带宽占用（开始传输）
     * @param nodeId 节点ID
     * @param bandwidthUsed 占用的带宽量
     */
    public void recordBandwidthUsage(String nodeId, double bandwidthUsed) {
        long now = System.currentTimeMillis();
        // 传输持续时间（从tick转换为毫秒）
        long durationMs = transmissionDuration * 50L;
        var record = new BandwidthUsageRecord(bandwidthUsed, now, now + durationMs);
        // A synchronized list per node, because both request callers and the timer task add and
        // remove records.
        bandwidthUsageTracker.computeIfAbsent(nodeId, k -> Collections.synchronizedList(new ArrayList<>()))
            .add(record);
    }

    /**
     * 清理过期的带宽占用记录
     */
    private void cleanupExpiredBandwidthRecords(String nodeId) {
        var records = bandwidthUsageTracker.get(nodeId);
        if (records == null) return;
        long now = System.currentTimeMillis();
        // Uses a strict less-than, so a record whose end time equals now still counts as in use.
        records.removeIf(r -> r.endTime < now);
    }

    /**
     * 请求带宽分配
     * @param nodeId 节点ID
     * @param requiredBandwidth 需要的带宽
     * @param transmission 传输请求（用于排队）
     * @return 分配结果
     */
    public BandwidthRequestResult requestBandwidth(String nodeId, double requiredBandwidth, 
            QueuedFiberTransmission transmission) {
        // Available capacity is computed before the power check; an unpowered node fails no matter
        // how much room it has.
        double maxBw = getNodeBandwidth(nodeId);
        double currentUsage = getCurrentBandwidthUsage(nodeId);
        double available = maxBw - currentUsage;

        // 检查是否有供电
        if (!isNodePowered(nodeId)) {
            return BandwidthRequestResult.failure(plugin.getLanguageManager().getString("error.bridge.fiber_no_power"));
        }

        // For example, capacity 100 with 95 in use and 10 required gives 5 available. That is not
        // enough, so the request goes to reject or queue handling.
        if (available >= requiredBandwidth) {
            // 带宽足够，直接分配
            recordBandwidthUsage(nodeId, requiredBandwidth);
            return BandwidthRequestResult.success();
        } else if ("reject".equals(overloadMode)) {
            // 拒绝模式
            return BandwidthRequestResult.failure(
                plugin.getLanguageManager().getString("error.bridge.insufficient_bandwidth", String.format("%.1f/%.1f", currentUsage, maxBw)));
        } else {
            // 排队模式
            if (transmission != null && enqueueTransmission(nodeId, transmission)) {
                return BandwidthRequestResult.queued(plugin.getLanguageManager().getString("error.bridge.bandwidth_queued"));
            } else {
                return BandwidthRequestResult.failure(plugin.getLanguageManager().getString("error.bridge.queue_full"));
            }
        }
    }

    /**
     * 计算消息传输所需带宽
     * @param messageLength 消息长度
     * @return 所需带宽
     */
    public double calculateMessageBandwidth(int messageLength) {
        return this.baseBandwidthPerMessage + (messageLength * this.bandwidthPerChar);
    }

    /**
     * 获取光纤信号传播速度
     * @return 信号速度
     */
    public double getSignalSpeed() {
        return signalSpeed;
    }

    /**
     * 获取传输延迟
     * @param distance 距离
     * @return 延迟tick数
     */
    public int calculateTransmissionDelay(double distance) {
        // signalSpeed is distance per second, and multiplying by 20 converts seconds to ticks.
        // With the default speed of 20, a distance of 100 gives 5 s, which is 100 ticks. Fractions
        // truncate toward zero.
        return (int) (distance / signalSpeed * 20.0);
    }

    /**
     * 设置节点带宽并保存到PDC
     * @param block 光纤交换机方块
     * @param newBandwidth 新带宽值
     * @return 是否设置成功
     */
    public boolean setNodeBandwidth(org.bukkit.block.Block block, double newBandwidth) {
        // The switch check, the range check and the tile-state check all fail with false and leave
        // both the PDC and the in-memory map unchanged.
        if (!isFiberSwitch(block)) {
            return false;
        }
        
        // 验证范围
        if (newBandwidth < minBandwidth || newBandwidth > maxBandwidth) {
            return false;
        }
        
        // 保存到PDC
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            var pdc = tileState.getPersistentDataContainer();
            var key = plugin.getPdcManager().getKeys().fiberBandwidth();
            pdc.set(key, org.bukkit.persistence.PersistentDataType.DOUBLE, newBandwidth);
            // Writes the changed state back to the block; without update() the PDC change would
            // stay on a detached snapshot.
            tileState.update();
            
            // 更新内存缓存
            String nodeId = generateNodeIdFromBlock(block);
            bandwidth.put(nodeId, newBandwidth);
            return true;
        }
        
        return false;
    }

    /**
     * 从PDC读取节点带宽
     * @param block 光纤交换机方块
     * @return 带宽值，如果不存在返回默认带宽
     */
    public double loadNodeBandwidthFromPDC(org.bukkit.block.Block block) {
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            var pdc = tileState.getPersistentDataContainer();
            var key = plugin.getPdcManager().getKeys().fiberBandwidth();
            Double bw = pdc.get(key, org.bukkit.persistence.PersistentDataType.DOUBLE);
            // A block with no stored value, or one that is not a tile entity, gets the configured
            // default rather than 0.
            return bw != null ? bw : defaultBandwidth;
        }
        return defaultBandwidth;
    }

    /**
     * 设置节点供电状态
     * @param nodeId 节点ID
     * @param powered 是否有供电
     */
    public void setNodePowered(String nodeId, boolean powered) {
        nodePowerStatus.put(nodeId, powered);
    }

    /**
     * 检查节点是否有供电
     * @param nodeId 节点ID
     * @return 是否有供电
     */
    public boolean isNodePowered(String nodeId) {
        // Nodes never explicitly set are treated as powered, so power gating only applies after
        // setNodePowered(id, false).
        return nodePowerStatus.getOrDefault(nodeId, true);  // 默认为已供电
    }

    /**
     * 将传输请求加入队列
     */
    private boolean enqueueTransmission(String nodeId, QueuedFiberTransmission transmission) {
        // Creates the node's queue lazily, and the queue entry stays in the map after it drains.
        var queue = fiberTransmissionQueue.computeIfAbsent(nodeId, k -> new ConcurrentLinkedQueue<>());
        
        // With the default cap of 20, the 21st waiting request is refused and requestBandwidth
        // reports queue_full.
        if (queue.size() >= maxQueueSize) {
            return false;  // 队列已满
        }

        queue.offer(transmission);
        return true;
    }

    /**
     * 启动队列处理器
     */
    private void startQueueProcessor() {
        // runTaskTimer runs on the main server thread, first after 20 ticks and then every 20
        // ticks, which is about once per second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, 
            this::processQueuedTransmissions, 20L, 20L);
    }

    /**
     * 处理排队中的传输请求
     */
    private void processQueuedTransmissions() {
        // Looks only at the head of each node's queue, so each node admits at most one queued
        // transmission per pass. A large head request that does not fit also blocks smaller
        // requests behind it, keeping strict FIFO order.
        for (var entry : fiberTransmissionQueue.entrySet()) {
            String nodeId = entry.getKey();
            var queue = entry.getValue();

            if (queue.isEmpty()) continue;

            // 队列有请求，尝试处理队首（第一个）
            var transmission = queue.peek();
            if (transmission == null) continue;

            double maxBw = getNodeBandwidth(nodeId);
            double currentUsage = getCurrentBandwidthUsage(nodeId);
            double available = maxBw - currentUsage;

            // 检查是否有足够的带宽且有供电
            if (available >= transmission.requiredBandwidth && isNodePowered(nodeId)) {
                queue.poll();  // 从队列中移除
                recordBandwidthUsage(nodeId, transmission.requiredBandwidth);

                // 执行成功回调（在主线程中执行）
                if (transmission.onSuccess != null) {
                    // Deferred to a later tick with runTask instead of being called inline, so
                    // callbacks do not run inside this iteration over the queue map.
                    plugin.getServer().getScheduler().runTask(plugin, transmission.onSuccess);
                }
            }
        }
    }

    /**
     * 获取节点队列大小
     */
    public int getQueueSize(String nodeId) {
        var queue = fiberTransmissionQueue.get(nodeId);
        return queue != null ? queue.size() : 0;
    }

    /**
     * 获取默认带宽配置
     */
    public double getDefaultBandwidth() {
        return defaultBandwidth;
    }

    /**
     * 获取最小带宽
     */
    public double getMinBandwidth() {
        return minBandwidth;
    }

    /**
     * 获取最大带宽
     */
    public double getMaxBandwidth() {
        return maxBandwidth;
    }

    /**
     * 获取超载处理模式
     */
    public String getOverloadMode() {
        return overloadMode;
    }

    /**
     * 带宽使用记录
     */
    public static class BandwidthUsageRecord {
        /**
         * Only endTime is read, by cleanupExpiredBandwidthRecords, to decide when the reservation
         * stops counting.
         */
        final double bandwidth;      // 占用的带宽
        final long startTime;        // 开始时间（毫秒）
        final long endTime;          // 结束时间（毫秒）

        public BandwidthUsageRecord(double bandwidth, long startTime, long endTime) {
            this.bandwidth = bandwidth;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * 排队中的光纤传输请求
     */
    public static class QueuedFiberTransmission {
        public final String sourceNodeId;      // 源节点ID
        public final String targetNodeId;      // 目标节点ID
        public final double requiredBandwidth; // 需要的带宽
        public final Runnable onSuccess;       // 成功回调
        /**
         * Stamped when the object is constructed, not when it is actually offered to a queue.
         */
        public final long queuedTime;          // 加入队列的时间戳

        public QueuedFiberTransmission(String sourceNodeId, String targetNodeId, 
                double requiredBandwidth, Runnable onSuccess) {
            this.sourceNodeId = sourceNodeId;
            this.targetNodeId = targetNodeId;
            this.requiredBandwidth = requiredBandwidth;
            this.onSuccess = onSuccess;
            this.queuedTime = System.currentTimeMillis();
        }
    }

    /**
     * 带宽请求结果
     */
    public static class BandwidthRequestResult {
        public enum Status {
            SUCCESS,      // 成功分配
            QUEUED,       // 已排队
            FAILURE       // 失败
        }

        /**
         * SUCCESS results carry a null message; QUEUED and FAILURE carry a localized language
         * string.
         */
        private final Status status;
        private final String message;

        private BandwidthRequestResult(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public static BandwidthRequestResult success() {
            return new BandwidthRequestResult(Status.SUCCESS, null);
        }

        public static BandwidthRequestResult queued(String message) {
            return new BandwidthRequestResult(Status.QUEUED, message);
        }

        public static BandwidthRequestResult failure(String message) {
            return new BandwidthRequestResult(Status.FAILURE, message);
        }

        public boolean isSuccess() {
            return status == Status.SUCCESS;
        }

        public boolean isQueued() {
            return status == Status.QUEUED;
        }

        public boolean isFailure() {
            return status == Status.FAILURE;
        }

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    // ==================== 扫描逻辑 ====================
    
    /**
     * 内部类：用于BFS搜索的状态
     */
    private static class ScanState {
        /**
         * Each state owns its own path list. Children receive copies, so sibling branches of the
         * search never share or corrupt each other's paths.
         */
        Location location;
        List<Location> path;
        
        ScanState(Location location, List<Location> path) {
            this.location = location;
            this.path = path;
        }
    }
    
    /**
     * 扫描结果：记录从源光纤交换机到所有可达的其他光纤交换机的路径
     */
    public static class ScanResult {
        // Key: 源节点ID -> 目标节点ID
        private final Map<String, List<Location>> connections = new HashMap<>();
        
        /**
         * Keys use "source->target", so a second path found to the same target replaces the
         * earlier one. The path is copied, so later changes to the caller's list do not affect it.
         */
        void addConnection(String sourceId, String targetId, List<Location> path) {
            String key = sourceId + "->" + targetId;
            connections.put(key, new ArrayList<>(path));
        }
        
        public Map<String, List<Location>> getConnections() {
            return connections;
        }
        
        public boolean hasConnections() {
            return !connections.isEmpty();
        }
        
        /**
         * 获取所有发现的目标节点ID
         */
        public List<String> getTargetNodeIds() {
            List<String> targets = new ArrayList<>();
            for (String key : connections.keySet()) {
                int idx = key.indexOf("->");
                // Keys whose source part is empty are skipped, because the separator is then found
                // at index 0.
                if (idx > 0) {
                    targets.add(key.substring(idx + 2));
                }
            }
            return targets;
        }
        
        /**
         * 获取从源到目标的路径
         */
        public List<Location> getPathTo(String sourceId, String targetId) {
            // Returns null when no path to that target was recorded.
            return connections.get(sourceId + "->" + targetId);
        }
    }
    
    /**
     * 从指定光纤交换机位置开始扫描，查找所有可达的其他光纤交换机
     * @param startLocation 起始光纤交换机位置
     * @param sourceNodeId 起始光纤交换机的节点ID
     * @return 扫描结果
     */
    public ScanResult scanFiberNetwork(Location startLocation, String sourceNodeId) {
        // A fresh visited set for each scan, so separate scans never affect one another.
        ScanResult result = new ScanResult();
        Set<String> visitedBlocks = new HashSet<>();
        
        // 从起始位置开始搜索
        scanFromLocation(startLocation, sourceNodeId, visitedBlocks, result);
        
        return result;
    }
    
    /**
     * 从指定位置开始扫描光纤网络
     */
    private void scanFromLocation(Location start, String sourceNodeId, Set<String> visited, ScanResult result) {
        // A breadth-first walk across face-connected glass panes that starts from the panes
        // touching the start switch. The walk stops at switches and never passes through them, so
        // it finds only switches wired directly to this one. The search has no size limit other
        // than the connected pane region.
        Queue<ScanState> queue = new LinkedList<>();
        
        // 初始化：从起始位置的所有相邻方块开始搜索
        for (var adjacent : getAdjacentLocations(start)) {
            String adjKey = toLocationKey(adjacent);
            if (!visited.contains(adjKey)) {
                var adjBlock = adjacent.getBlock();
                if (isFiberBlock(adjBlock)) {
                    // Seed states start with an empty path; each pane appends itself when it is
                    // dequeued.
                    queue.offer(new ScanState(adjacent, new ArrayList<>()));
                }
            }
        }
        
        while (!queue.isEmpty()) {
            var state = queue.poll();
            var current = state.location;
            String currentKey = toLocationKey(current);
            
            // 跳过已访问的方块
            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);
            
            var block = current.getBlock();
            
            if (isFiberBlock(block)) {
                state.path.add(current);
                
                // 继续扩展搜索
                for (var adjacent : getAdjacentLocations(current)) {
                    var adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    
                    if (isFiberBlock(adjBlock)) {
                        // 继续搜索玻璃板
                        if (!visited.contains(adjKey)) {
                            queue.offer(new ScanState(adjacent, new ArrayList<>(state.path)));
                        }
                    } else if (isFiberSwitch(adjBlock)) {
                        // 找到另一个光纤交换机
                        String targetNodeId = generateNodeIdFromBlock(adjBlock);
                        // The start switch also touches the first panes, so this id comparison is
                        // what keeps it out of the result. It only works if sourceNodeId uses the
                        // same world_x_y_z_type format as generateNodeIdFromBlock.
                        if (!targetNodeId.equals(sourceNodeId)) {
                            // 记录连接和路径
                            result.addConnection(sourceNodeId, targetNodeId, state.path);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 检查两个位置之间是否通过光纤连接
     * @param location1 第一个位置
     * @param location2 第二个位置
     * @return 是否通过光纤连接
     */
    public boolean isConnectedViaFiber(Location location1, Location location2) {
        if (location1.getWorld() == null || location2.getWorld() == null) {
            return false;
        }
        // Different worlds are rejected here because the later target match compares only
        // coordinates and not the world.
        if (!location1.getWorld().equals(location2.getWorld())) {
            return false;
        }
        
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();
        
        // 从 location1 的相邻方块开始搜索
        for (var adjacent : getAdjacentLocations(location1)) {
            var block = adjacent.getBlock();
            if (isFiberBlock(block)) {
                queue.offer(adjacent);
            }
        }
        
        // 目标方块的坐标信息（用于比较）
        int targetX = location2.getBlockX();
        int targetY = location2.getBlockY();
        int targetZ = location2.getBlockZ();
        
        while (!queue.isEmpty()) {
            var current = queue.poll();
            String currentKey = toLocationKey(current);
            
            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);
            
            var block = current.getBlock();
            
            if (isFiberBlock(block)) {
                // 检查相邻方块是否是 location2
                for (var adjacent : getAdjacentLocations(current)) {
                    // 使用坐标比较
                    if (adjacent.getBlockX() == targetX && 
                        adjacent.getBlockY() == targetY && 
                        adjacent.getBlockZ() == targetZ) {
                        return true;
                    }
                    
                    var adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    if (isFiberBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * 获取两个位置之间的光纤路径
     * @param location1 第一个位置
     * @param location2 第二个位置
     * @return 路径上的光纤方块位置（不含起点和终点），如果不连接则返回空列表
     */
    public List<Location> getFiberPath(Location location1, Location location2) {
        if (location1.getWorld() == null || location2.getWorld() == null) {
            return Collections.emptyList();
        }
        if (!location1.getWorld().equals(location2.getWorld())) {
            return Collections.emptyList();
        }
        
        // 使用 BFS 找到最短路径
        Map<String, Location> parentMap = new HashMap<>();
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();
        
        // 目标方块的坐标信息（用于比较）
        int targetX = location2.getBlockX();
        int targetY = location2.getBlockY();
        int targetZ = location2.getBlockZ();
        
        // 从 location1 的相邻方块开始搜索
        for (var adjacent : getAdjacentLocations(location1)) {
            var block = adjacent.getBlock();
            if (isFiberBlock(block)) {
                queue.offer(adjacent);
                // Seed panes get location1 as their parent, which is what the backtracking loop
                // stops on.
                parentMap.put(toLocationKey(adjacent), location1);
            }
        }
        
        // 用于记录最终的目标光纤方块
        Location targetFiber = null;
        
        while (!queue.isEmpty()) {
            var current = queue.poll();
            String currentKey = toLocationKey(current);
            
            if (visited.contains(currentKey)) {
                continue;
            }
            visited.add(currentKey);
            
            var block = current.getBlock();
            
            if (isFiberBlock(block)) {
                // 检查相邻方块是否是 location2
                for (var adjacent : getAdjacentLocations(current)) {
                    // 使用坐标比较
                    if (adjacent.getBlockX() == targetX && 
                        adjacent.getBlockY() == targetY && 
                        adjacent.getBlockZ() == targetZ) {
                        // 找到目标，记录当前光纤方块
                        targetFiber = current;
                        // Leaves the neighbour loop; the check after the loop then leaves the
                        // outer search too.
                        break;
                    }
                    
                    var adjBlock = adjacent.getBlock();
                    String adjKey = toLocationKey(adjacent);
                    if (isFiberBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                        parentMap.put(adjKey, current);
                    }
                }
                
                if (targetFiber != null) {
                    break;
                }
            }
        }
        
        if (targetFiber == null) {
            return Collections.emptyList();
        }
        
        // 回溯构建路径
        List<Location> path = new ArrayList<>();
        String location1Key = toLocationKey(location1);
        
        // 从目标光纤方块开始，向上回溯到 location1
        var current = targetFiber;
        // Walks parent links back toward location1 and inserts at the front to keep start-to-end
        // order. It also stops if a parent is missing, which returns whatever part has been built.
        while (current != null && !toLocationKey(current).equals(location1Key)) {
            path.add(0, current);
            current = parentMap.get(toLocationKey(current));
        }
        
        return path;
    }
    
    /**
     * 检查方块是否是光纤（玻璃板）
     */
    public boolean isFiberBlock(org.bukkit.block.Block block) {
        return block.getType() == org.bukkit.Material.GLASS_PANE;
    }
    
    /**
     * 检查方块是否是光纤交换机
     */
    public boolean isFiberSwitch(org.bukkit.block.Block block) {
        // A fiber switch is any tile-entity block whose mineCommunicationBlock tag equals "fiber".
        return isDeviceOfType(block, "fiber");
    }
    
    /**
     * 检查方块是否是指定类型的设备
     */
    private boolean isDeviceOfType(org.bukkit.block.Block block, String expectedType) {
        // Blocks that are not tile entities, and tile entities without the tag, both yield false,
        // because a null tag never equals the expected type.
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            var pdc = tileState.getPersistentDataContainer();
            var keys = plugin.getPdcManager().getKeys();
            String deviceType = pdc.get(keys.mineCommunicationBlock(), org.bukkit.persistence.PersistentDataType.STRING);
            return expectedType.equals(deviceType);
        }
        return false;
    }
    
    /**
     * 从方块生成节点ID
     */
    private String generateNodeIdFromBlock(org.bukkit.block.Block block) {
        // 尝试从PDC获取设备类型
        String type = null;
        if (block.getState() instanceof org.bukkit.block.TileState tileState) {
            var pdc = tileState.getPersistentDataContainer();
            var keys = plugin.getPdcManager().getKeys();
            type = pdc.get(keys.mineCommunicationBlock(), org.bukkit.persistence.PersistentDataType.STRING);
        }
        // Builds world_x_y_z_type, for example "world_10_64_-3_fiber". Blocks without the tag end
        // in "unknown", so they never match ids built from tagged blocks.
        return block.getWorld().getName() + "_" + 
               block.getX() + "_" + 
               block.getY() + "_" + 
               block.getZ() + "_" + 
               (type != null ? type : "unknown");
    }
    
    /**
     * 将位置转换为唯一键
     */
    private String toLocationKey(Location loc) {
        // Unlike node ids, there is no type suffix, so these keys only identify block positions in
        // visited sets and parent maps. The location must have a world, or getName fails.
        return loc.getWorld().getName() + "_" + 
               loc.getBlockX() + "_" + 
               loc.getBlockY() + "_" + 
               loc.getBlockZ();
    }
    
    /**
     * 获取位置的六个相邻位置（上下左右前后）
     */
    public List<Location> getAdjacentLocations(Location loc) {
        // Returns only face neighbours, with no diagonals, so a cable must touch along a face to
        // count as continuous.
        List<Location> adjacent = new ArrayList<>();
        var world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        
        // 六个面的相邻方块
        adjacent.add(new Location(world, x + 1, y, z));  // 东
        adjacent.add(new Location(world, x - 1, y, z));  // 西
        adjacent.add(new Location(world, x, y + 1, z));  // 上
        adjacent.add(new Location(world, x, y - 1, z));  // 下
        adjacent.add(new Location(world, x, y, z + 1));  // 南
        adjacent.add(new Location(world, x, y, z - 1));  // 北
        
        return adjacent;
    }
    
    /**
     * 将扫描到的光纤连接信息应用到网络节点和连接关系中
     * @param sourceNodeId 源光纤交换机的节点ID
     * @param result 扫描结果
     */
    public void applyScannedConnections(String sourceNodeId, ScanResult result) {
        // Turns each scanned path into a node and a link. Targets that are not known yet are
        // created from the world, and links already present are skipped.
        for (var entry : result.getConnections().entrySet()) {
            // 从 key 中提取目标节点ID
            String key = entry.getKey();
            // Takes everything after the first "->" as the target id.
            String targetNodeId = key.substring(key.indexOf("->") + 2);
            var path = entry.getValue();
            
            // 确保目标节点存在
            if (!hasNode(targetNodeId)) {
                // 从路径的最后一个光纤方块找到目标光纤交换机
                if (!path.isEmpty()) {
                    var lastFiber = path.get(path.size() - 1);
                    // Registers the first fiber switch that touches the last pane in neighbour
                    // order, under the scanned target id.
                    for (var adjacent : getAdjacentLocations(lastFiber)) {
                        if (isFiberSwitch(adjacent.getBlock())) {
                            // targetNodeId 格式: world_x_y_z_type
                            var targetNode = new BasicNetworkNode(
                                targetNodeId,
                                adjacent,
                                NetworkNode.NodeType.FIBER_SWITCH
                            );
                            // New nodes found by a scan get a fixed 1000.0 capacity rather than
                            // the configured default, and addNode also persists them.
                            addNode(targetNode, 1000.0);
                            break;
                        }
                    }
                }
            }
            
            // 如果两个节点都存在，且没有直接连接，则建立连接
            if (hasNode(targetNodeId) && !isDirectlyConnected(sourceNodeId, targetNodeId)) {
                // connectNodes still requires the source node to exist and the whole path to be
                // glass panes; otherwise nothing happens and no error is raised.
                connectNodes(sourceNodeId, targetNodeId, path);
            }
        }
    }
    
    /**
     * 检查两个节点是否已直接连接
     */
    private boolean isDirectlyConnected(String nodeId1, String nodeId2) {
        // Checks only nodeId1's list. This is enough because connectNodes always adds both
        // directions together.
        return connections.getOrDefault(nodeId1, Collections.emptyList()).contains(nodeId2);
    }
}
