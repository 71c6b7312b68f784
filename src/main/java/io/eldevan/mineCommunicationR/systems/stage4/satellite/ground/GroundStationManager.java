/*
 * Keeps an in-memory map of ground stations keyed by device id and mirrors it to the
 * satellite_ground_stations table. The constructor starts an asynchronous load whose rows are
 * checked on the main thread before entering the map, so the map stays empty until that task runs.
 * Stations are created either directly through registerGroundStation or lazily by
 * getGroundStationAt from a block's persistent data. Both paths check the world, look for a fiber
 * switch on the six neighbouring blocks, cache the station and queue a save. The query methods
 * scan the cached values, while unregistering and orphan cleanup queue deletes.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.ground;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 地面站管理器
 * 处理地面站注册、位置跟踪和光纤连接检测
 */
public class GroundStationManager {

    private final MineCommunicationR plugin;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper validationHelper;
    /**
     * Keyed by the id DeviceFinder generates for the station's block, which getGroundStationAt
     * also uses as its cache key; a ConcurrentHashMap, so the scanning queries tolerate puts and
     * removes made while they iterate.
     */
    private final Map<String, GroundStation> groundStations;

    /**
     * 检查相邻方块的方向
     */
    private static final BlockFace[] ADJACENT_FACES = {
            BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST,
            BlockFace.UP, BlockFace.DOWN
    };

    /**
     * 构造函数
     *
     * @param plugin 插件主类
     */
    public GroundStationManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.deviceFinder = new DeviceFinder(plugin);
        this.validationHelper = new DeviceValidationHelper(plugin);
        this.groundStations = new ConcurrentHashMap<>();
        // Called last so the map and helpers are assigned before the load's callback can touch
        // them; the call returns at once and the stations arrive later.
        this.loadFromDatabase();
    }

    /**
     * 注册地面站
     *
     * @param stationId 地面站唯一标识
     * @param ownerId   所有者UUID
     * @param location  地面站位置
     * @return 创建的地面站，如果不在主世界则返回null
     */
    public GroundStation registerGroundStation(String stationId, UUID ownerId, Location location) {
        // 限制只能在主世界放置地面站
        if (!isInMainWorld(location)) {
            // Nothing is cached or saved for a rejected location, so callers must handle a null
            // result.
            return null;
        }

        // 查找相邻的光纤交换机
        String fiberSwitchId = findAdjacentFiberSwitch(location);

        // The fiber link is detected only once here; later changes to neighbouring blocks are
        // picked up only through updateFiberConnection.
        GroundStation station = new GroundStation(stationId, ownerId, location);
        station.setConnectedFiberSwitchId(fiberSwitchId);

        // An existing station with the same id is replaced; the new object has no carrier id, and
        // the save below overwrites the stored row with that state.
        groundStations.put(stationId, station);
        saveStation(station);

        return station;
    }

    /**
     * 检查位置是否在主世界
     */
    private boolean isInMainWorld(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Only a world named exactly "world" counts, compared case-sensitively; a null location or
        // world was already rejected above.
        return "world".equals(location.getWorld().getName());
    }

    /**
     * 注销地面站
     *
     * @param stationId 地面站ID
     * @return 如果成功注销则返回true
     */
    public boolean unregisterGroundStation(String stationId) {
        // The table row is deleted only when the id was cached, so a row whose id is absent from
        // the map is left in place.
        GroundStation removed = groundStations.remove(stationId);
        if (removed != null) {
            deleteFromDatabase(stationId);
            return true;
        }
        return false;
    }

    /**
     * 获取地面站
     *
     * @param stationId 地面站ID
     * @return 地面站，如果不存在则返回null
     */
    public GroundStation getGroundStation(String stationId) {
        return groundStations.get(stationId);
    }

    /**
     * 根据位置获取地面站
     * 如果内存中没有找到，会检查方块的 PDC 中是否有设备注册信息
     *
     * @param location 位置
     * @return 地面站，如果不存在则返回null
     */
    public GroundStation getGroundStationAt(Location location) {
        if (location == null) {
            return null;
        }

        // The same block always maps to the same id, so once a station is registered, repeated
        // calls here return the cached object.
        Block block = location.getBlock();
        String stationId = deviceFinder.generateDeviceId(block);

        // 先检查内存缓存
        GroundStation station = groundStations.get(stationId);
        if (station != null) {
            return station;
        }

        // 从 PDC 同步注册信息并验证设备类型
        if (plugin.getDeviceRegistryService().syncDeviceFromPdc(block)) {
            // 检查是否是卫星地面接收器
            if (validationHelper.isDeviceOfType(block, "satellite")) {
                // 从 PDC 获取所有者 UUID 并注册到缓存
                PersistentDataContainer pdc = block.getState() instanceof TileState ts ? ts.getPersistentDataContainer() : null;
                // The PDC can only be read when the block's state is a TileState; otherwise this
                // falls through and null is returned.
                if (pdc != null) {
                    String ownerStr = pdc.get(plugin.getPdcManager().getKeys().deviceOwner(), PersistentDataType.STRING);
                    UUID owner = null;
                    if (ownerStr != null) {
                        try {
                            // A malformed owner string is swallowed here and replaced by the
                            // random fallback below.
                            owner = UUID.fromString(ownerStr);
                        } catch (IllegalArgumentException e) {
                            // 格式错误时改用随机 UUID
                        }
                    }
                    // 如果无法获取所有者，使用一个随机的 UUID 作为标记
                    if (owner == null) {
                        // A missing or unparsable owner becomes a fresh random UUID, which is then
                        // saved as the owner, so later loads restore that random owner rather than
                        // re-reading the block.
                        owner = UUID.randomUUID();
                    }
                    // Can still return null when the block lies outside the main world, even
                    // though the PDC checks passed.
                    return registerGroundStation(stationId, owner, location);
                }
            }
        }

        // Reached when the PDC sync fails, the block is not a "satellite" device, or it has no
        // tile state.
        return null;
    }

    /**
     * 查找相邻的光纤交换机
     * 通过 DeviceValidationHelper 验证设备类型，再用 DeviceFinder 生成设备ID
     *
     * @param location 地面站位置
     * @return 光纤交换机ID，未找到返回null
     */
    public String findAdjacentFiberSwitch(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        Block centerBlock = location.getBlock();

        // Faces are tried in ADJACENT_FACES order and the first fiber device wins: with fiber
        // switches both to the east and below, the east one's id is returned.
        for (BlockFace face : ADJACENT_FACES) {
            Block adjacent = centerBlock.getRelative(face);
            // 使用 DeviceValidationHelper 验证设备类型
            if (validationHelper.isDeviceOfType(adjacent, "fiber")) {
                // 使用 DeviceFinder 生成设备ID
                return deviceFinder.generateDeviceId(adjacent);
            }
        }

        return null;
    }

    /**
     * 查找卫星覆盖范围内的地面站
     *
     * @param satellite 卫星实体
     * @return 范围内的地面站列表
     */
    public List<GroundStation> findStationsInSatelliteRange(Satellite satellite) {
        // Each cached station is tested by the satellite's own isInServiceRange; the result order
        // follows map iteration.
        List<GroundStation> result = new ArrayList<>();

        for (GroundStation station : groundStations.values()) {
            if (satellite.isInServiceRange(station.getLocation())) {
                result.add(station);
            }
        }

        return result;
    }

    /**
     * 查找指定范围内的地面站
     *
     * @param center 中心位置
     * @param range  范围（方块）
     * @return 范围内的地面站列表
     */
    public List<GroundStation> findStationsInRange(Location center, double range) {
        List<GroundStation> result = new ArrayList<>();

        // A null centre or world yields an empty list, not null.
        if (center == null || center.getWorld() == null) {
            return result;
        }

        for (GroundStation station : groundStations.values()) {
            Location stationLoc = station.getLocation();
            if (stationLoc == null || !stationLoc.getWorld().equals(center.getWorld())) {
                continue;
            }

            double dx = stationLoc.getX() - center.getX();
            double dz = stationLoc.getZ() - center.getZ();
            // Only horizontal distance counts, Y is ignored: a station at (3, 100, 4) and a centre
            // at (0, 64, 0) give sqrt(9 + 16) = 5, included for range 5 since the test is
            // inclusive.
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            if (horizontalDist <= range) {
                result.add(station);
            }
        }

        return result;
    }

    /**
     * 查找最近的地面站
     *
     * @param location 起始位置
     * @return 最近的地面站，未找到返回null
     */
    public GroundStation findNearestStation(Location location) {
        GroundStation nearest = null;
        double minDistance = Double.MAX_VALUE;

        for (GroundStation station : groundStations.values()) {
            if (station.getLocation() == null || 
                !station.getLocation().getWorld().equals(location.getWorld())) {
                continue;
            }

            // Uses full 3D distance, unlike findStationsInRange.
            double dist = station.getLocation().distance(location);
            // The strict comparison keeps the first station seen on a tie, so map iteration order
            // decides; if no station shares the world, null is returned.
            if (dist < minDistance) {
                minDistance = dist;
                nearest = station;
            }
        }

        return nearest;
    }

    /**
     * 获取所有已连接光纤的地面站
     *
     * @return 已连接光纤的地面站列表
     */
    public List<GroundStation> findStationsWithFiberConnection() {
        List<GroundStation> result = new ArrayList<>();

        for (GroundStation station : groundStations.values()) {
            // hasFiberConnection treats both null and empty switch ids as unconnected.
            if (station.hasFiberConnection()) {
                result.add(station);
            }
        }

        return result;
    }

    /**
     * 获取所有地面站
     *
     * @return 所有地面站的不可变集合
     */
    public Collection<GroundStation> getAllGroundStations() {
        // A read-only view over the live map values: it reflects later registrations and removals,
        // but callers cannot change the map through it.
        return Collections.unmodifiableCollection(groundStations.values());
    }

    /**
     * 更新地面站的光纤连接状态
     *
     * @param stationId 地面站ID
     */
    public void updateFiberConnection(String stationId) {
        GroundStation station = groundStations.get(stationId);
        if (station != null) {
            String fiberSwitchId = findAdjacentFiberSwitch(station.getLocation());
            // Updates memory only; the stored fiber id stays at its last saved value until
            // saveStation runs again, and a null result clears the link.
            station.setConnectedFiberSwitchId(fiberSwitchId);
        }
    }

    /**
     * 从数据库加载地面站（异步版本）
     */
    private void loadFromDatabase() {
        // Rows are read inside the data manager's executeAsync and copied into plain records, so
        // no ResultSet or connection state crosses into the main-thread task.
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = "SELECT station_id, owner_uuid, world_name, x, y, z, " +
                           "carrier_id, fiber_switch_id FROM satellite_ground_stations";
                
                List<LoadedStationData> loadedData = new ArrayList<>();
                
                try (PreparedStatement stmt = conn.prepareStatement(sql);
                     ResultSet rs = stmt.executeQuery()) {
                    
                    while (rs.next()) {
                        LoadedStationData data = new LoadedStationData(
                            rs.getString("station_id"),
                            rs.getString("owner_uuid"),
                            rs.getString("world_name"),
                            rs.getDouble("x"),
                            rs.getDouble("y"),
                            rs.getDouble("z"),
                            rs.getString("carrier_id"),
                            rs.getString("fiber_switch_id")
                        );
                        loadedData.add(data);
                    }
                }
                
                // 在主线程中处理加载的数据
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Bukkit's runTask runs this on the main server thread, where the world and
                    // block lookups in processLoadedStations take place.
                    processLoadedStations(loadedData);
                });
                
            } catch (SQLException e) {
                // On failure the map stays empty and the load is not retried.
                plugin.getLogger().log(Level.SEVERE, "Failed to load ground station data", e);
            }
        });
    }

    /**
     * 加载的地面站数据记录
     */
    private record LoadedStationData(
        String stationId,
        String ownerUuid,
        String worldName,
        double x, double y, double z,
        String carrierId,
        String fiberSwitchId
    ) {}

    /**
     * 处理加载的地面站数据
     */
    private void processLoadedStations(List<LoadedStationData> loadedData) {
        int count = 0;
        List<String> orphanedStations = new ArrayList<>();
        
        for (LoadedStationData data : loadedData) {
            // 检查世界是否存在
            World world = Bukkit.getWorld(data.worldName());
            // Rows whose world is not loaded at this moment are treated as orphans and their rows
            // deleted.
            if (world == null) {
                // 世界不存在，标记为孤立数据
                orphanedStations.add(data.stationId());
                continue;
            }
            
            Location location = new Location(world, data.x(), data.y(), data.z());
            // The block at the stored position must still be a "satellite" device, otherwise the
            // row is orphaned.
            Block block = location.getBlock();

            // 通过 DeviceValidationHelper 验证该位置是否是卫星地面接收器
            if (!validationHelper.isDeviceOfType(block, "satellite")) {
                // 设备不存在或不是卫星地面接收器，标记为孤立数据
                orphanedStations.add(data.stationId());
                continue;
            }
            
            UUID owner;
            try {
                owner = UUID.fromString(data.ownerUuid());
            } catch (IllegalArgumentException e) {
                // 无效的 UUID，标记为孤立数据
                orphanedStations.add(data.stationId());
                continue;
            }
            
            // Unlike registerGroundStation, there is no main-world check and no fiber rescan; the
            // stored carrier and fiber ids are restored as saved.
            GroundStation station = new GroundStation(data.stationId(), owner, location);
            station.setCarrierId(data.carrierId());
            station.setConnectedFiberSwitchId(data.fiberSwitchId());
            
            // This put replaces any station registered under the same id before this task ran.
            groundStations.put(data.stationId(), station);
            count++;
        }

        // The count covers only accepted rows: 5 rows with 2 orphans logs 3.
        plugin.getLogger().info("Loaded " + count + " ground stations from database");
        
        // 清理孤立数据
        if (!orphanedStations.isEmpty()) {
            plugin.getLogger().info("Cleaning up " + orphanedStations.size() + " orphaned ground station records");
            for (String orphanId : orphanedStations) {
                // Each orphan queues its own delete through deleteFromDatabase.
                deleteFromDatabase(orphanId);
            }
        }
    }

    /**
     * 保存地面站到数据库（异步版本）
     *
     * @param station 地面站
     */
    public void saveStation(GroundStation station) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                // MERGE keyed on station_id inserts a new row or updates the existing one, so
                // repeated saves of a station keep a single row.
                String sql = "MERGE INTO satellite_ground_stations " +
                           "(station_id, owner_uuid, world_name, x, y, z, carrier_id, fiber_switch_id) " +
                           "KEY(station_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    // The station's fields are read when the async task runs, not when saveStation
                    // is called, so changes made in between are written.
                    Location loc = station.getLocation();
                    
                    // Placeholders 1 to 8 follow the column list order; the carrier and fiber ids
                    // may be null.
                    stmt.setString(1, station.getStationId());
                    stmt.setString(2, station.getOwnerId().toString());
                    stmt.setString(3, loc.getWorld().getName());
                    stmt.setDouble(4, loc.getX());
                    stmt.setDouble(5, loc.getY());
                    stmt.setDouble(6, loc.getZ());
                    stmt.setString(7, station.getCarrierId());
                    stmt.setString(8, station.getConnectedFiberSwitchId());
                    
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to save ground station: " + station.getStationId(), e);
            }
        });
    }

    /**
     * 从数据库删除地面站（异步版本）
     *
     * @param stationId 地面站ID
     */
    private void deleteFromDatabase(String stationId) {
        // Shared by unregisterGroundStation and orphan cleanup; an id with no row deletes nothing.
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = "DELETE FROM satellite_ground_stations WHERE station_id = ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, stationId);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to delete ground station: " + stationId, e);
            }
        });
    }
}
