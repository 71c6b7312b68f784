/*
 * Keeps the orbit paths and the in-memory map of active satellites, moves each satellite along its
 * path on a repeating main-thread timer, and persists satellites to the satellites table. Paths
 * come from the satellite_orbits config section or three built-in defaults, and are rebuilt from
 * saved columns when a stored satellite names a path that is not loaded. The constructor only
 * schedules the database load: rows are read inside a task given to the data manager's
 * executeAsync, and each satellite is handed back to the main thread for registration. Removed
 * satellites go into a pending-deletion set that saveAllSatellites drains, so row deletes happen
 * only on a later full save. The owner must call the start methods for either timer to run.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit;

import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * 轨道管理器
 * 管理所有活动卫星的轨道运动和状态更新
 */
public class OrbitManager {

    /**
     * Path id to path; written by the config load, by getOrCreateOrbitPath and by rebuilds during
     * the database load, and read by the orbit timer and by every save, so it is a concurrent map.
     */
    private final Map<String, OrbitPath> orbitPaths;
    /**
     * Satellite id to entity; the main-thread orbit timer and the asynchronous save timer both
     * iterate it while entries are added and removed, which concurrent-map iterators allow without
     * ConcurrentModificationException.
     */
    private final Map<UUID, SatelliteEntity> activeSatellites;
    /**
     * Ids already gone from activeSatellites whose database rows still exist; saveAllSatellites
     * copies and clears them before deleting the rows.
     */
    private final Set<UUID> pendingDeletions;

    /**
     * Null while no timer is scheduled; the start methods cancel any existing task first, so at
     * most one task of each kind is kept here.
     */
    private org.bukkit.scheduler.BukkitTask orbitUpdateTask;
    private org.bukkit.scheduler.BukkitTask periodicSaveTask;

    private final io.eldevan.mineCommunicationR.MineCommunicationR plugin;

    // 轨道更新间隔 (ticks)
    private final int updateInterval;

    // 定时保存间隔 (ticks)
    private final int saveInterval;

    /**
     * Intervals are read before anything is scheduled; activeSatellites is still empty when the
     * constructor returns and only fills once the delayed load registers satellites on the main
     * thread.
     */
    public OrbitManager(io.eldevan.mineCommunicationR.MineCommunicationR plugin) {
        this.plugin = plugin;
        this.orbitPaths = new ConcurrentHashMap<>();
        this.activeSatellites = new ConcurrentHashMap<>();
        this.pendingDeletions = ConcurrentHashMap.newKeySet();

        // 从配置读取参数
        this.updateInterval = plugin.getConfigManager().getConfig()
            .getInt("systems.satellite.orbit.update_interval", 1);
        // At the normal 20 ticks per second, the default of 6000 ticks is five minutes between
        // periodic saves.
        this.saveInterval = plugin.getConfigManager().getConfig()
            .getInt("systems.satellite.orbit.save_interval", 6000);

        // 从配置文件加载轨道路径
        loadOrbitPathsFromConfig();

        // 从数据库加载卫星数据
        loadSatellitesFromDatabase();
    }

    /**
     * 从配置文件加载轨道路径
     */
    private void loadOrbitPathsFromConfig() {
        // A missing section falls back to the three defaults; a present one is read key by key,
        // each direct child key becoming a path id.
        org.bukkit.configuration.ConfigurationSection section = plugin.getConfigManager()
            .getConfig().getConfigurationSection("satellite_orbits");

        if (section == null) {
            createDefaultOrbitPaths();
            return;
        }

        for (String pathId : section.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection pathSection =
                section.getConfigurationSection(pathId);

            // A key whose value is not a section (for example a plain number) is skipped rather
            // than failing the load.
            if (pathSection == null) continue;

            String worldName = pathSection.getString("world", "world");
            double centerX = pathSection.getDouble("center_x", 0);
            double centerZ = pathSection.getDouble("center_z", 0);
            double radius = pathSection.getDouble("radius", 500);
            String orbitTypeStr = pathSection.getString("orbit_type", "LEO");
            boolean clockwise = pathSection.getBoolean("clockwise", true);

            // The parsed type is stored on the path and later wins over any type saved with a
            // satellite, because loadSatelliteFromResultSet takes its type from the path.
            OrbitType orbitType = OrbitType.fromString(orbitTypeStr);

            OrbitPath path = new OrbitPath(pathId, worldName, centerX, centerZ,
                    radius, orbitType, clockwise);
            this.orbitPaths.put(pathId, path);
        }

        // 如果没有配置任何轨道，创建默认轨道
        if (orbitPaths.isEmpty()) {
            // Covers a section that exists but whose children were all skipped, so at least the
            // defaults are always present.
            createDefaultOrbitPaths();
        }
    }

    /**
     * 创建默认轨道路径
     */
    private void createDefaultOrbitPaths() {
        // The defaults share centre (0, 0) in the world named world and all run clockwise,
        // differing only in radius and type.
        orbitPaths.put("default_leo",
                new OrbitPath("default_leo", "world", 0, 0, 500, OrbitType.LEO, true));
        orbitPaths.put("default_meo",
                new OrbitPath("default_meo", "world", 0, 0, 800, OrbitType.MEO, true));
        orbitPaths.put("default_geo",
                new OrbitPath("default_geo", "world", 0, 0, 1000, OrbitType.GEO, true));
    }

    /**
     * 开始轨道更新任务
     */
    public void startOrbitUpdates() {
        if (orbitUpdateTask != null) {
            orbitUpdateTask.cancel();
        }

        // Delay and period are both updateInterval; with the default of 1 every satellite is
        // advanced and charged fuel once per tick on the main thread.
        orbitUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin,
                this::updateAllOrbits, updateInterval, updateInterval);
    }

    /**
     * 停止轨道更新任务
     */
    public void stopOrbitUpdates() {
        if (orbitUpdateTask != null) {
            orbitUpdateTask.cancel();
            orbitUpdateTask = null;
        }
    }

    /**
     * 开始定时保存任务
     * 按配置的间隔保存所有卫星数据
     */
    public void startPeriodicSave() {
        if (periodicSaveTask != null) {
            periodicSaveTask.cancel();
        }

        // Runs off the main thread; saveAllSatellites then submits its own task to executeAsync,
        // so the actual writes happen in that second task.
        periodicSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> {
                    // Only active satellites are checked, so pending deletions are flushed by this
                    // timer only on a run where at least one satellite is active.
                    if (!activeSatellites.isEmpty()) {
                        saveAllSatellites();
                    }
                },
                saveInterval,
                saveInterval);
    }

    /**
     * 停止定时保存任务
     */
    public void stopPeriodicSave() {
        if (periodicSaveTask != null) {
            periodicSaveTask.cancel();
            periodicSaveTask = null;
        }
    }

    /**
     * 更新所有卫星的轨道位置
     */
    private void updateAllOrbits() {
        // updateSatelliteOrbit can unregister the satellite being visited; the concurrent map's
        // weakly consistent iterator tolerates that removal mid-loop.
        for (SatelliteEntity satEntity : activeSatellites.values()) {
            updateSatelliteOrbit(satEntity);
        }
    }

    /**
     * 更新单个卫星的轨道位置
     */
    private void updateSatelliteOrbit(SatelliteEntity satEntity) {
        // Order matters: the operational and path checks come before fuel is charged, and fuel is
        // charged before the world check, so a satellite whose world is not loaded still burns
        // fuel but does not move.
        Satellite satellite = satEntity.getSatellite();

        // 检查卫星是否可操作
        if (!satellite.isOperational()) {
            return;
        }

        OrbitPath path = orbitPaths.get(satellite.getOrbitPathId());
        if (path == null) {
            return;
        }

        // 消耗燃料
        double fuelCost = satellite.getOrbitType().getFuelConsumption();
        // When consumeFuel reports failure the satellite is marked crashed and unregistered, which
        // also queues its id so the next full save deletes its row.
        if (!satellite.consumeFuel(fuelCost)) {
            // 燃料耗尽，卫星坠毁
            satellite.setStatus(SatelliteStatus.CRASHED);
            unregisterSatellite(satellite.getSatelliteId());
            return;
        }

        // 检查低燃料状态
        if (satellite.getFuelPercentage() < 20) {
            satellite.setStatus(SatelliteStatus.LOW_FUEL);
        }

        World world = Bukkit.getWorld(path.getWorldName());
        if (world == null) {
            return;
        }

        // 更新卫星位置
        OrbitType orbitType = satellite.getOrbitType();
        // A null type yields speed 0 and therefore takes the fixed-position branch below.
        double orbitSpeed = orbitType != null ? orbitType.getOrbitSpeed() : 0;
        if (!satellite.isGeostationary() && orbitSpeed > 0) {
            // 非地球同步轨道卫星移动
            double newProgress = OrbitCalculator.calculateNextProgress(
                    satellite.getOrbitProgress(), satellite.getOrbitType());
            // Progress is stored before the position so the two are saved together on the next
            // save.
            satellite.setOrbitProgress(newProgress);

            // 更新位置
            Location newPos = path.getActualPositionAtProgress(newProgress, world);
            satellite.setCurrentPosition(newPos);
        } else {
            // 地球同步轨道卫星位置固定
            Location geoPos = path.getActualPositionAtProgress(0, world);
            satellite.setCurrentPosition(geoPos);
        }
    }

    /**
     * 获取轨道路径
     */
    public Map<String, OrbitPath> getOrbitPaths() {
        // Read-only view that still reflects later additions, such as paths rebuilt during the
        // database load.
        return Collections.unmodifiableMap(orbitPaths);
    }

    /**
     * 获取指定轨道路径
     */
    public OrbitPath getOrbitPath(String pathId) {
        return orbitPaths.get(pathId);
    }

    /**
     * 获取或创建轨道路径
     * 用于在需要时动态创建新的轨道路径
     *
     * @param pathId 轨道路径ID
     * @param worldName 世界名称
     * @param centerX 轨道中心X坐标
     * @param centerZ 轨道中心Z坐标
     * @param radius 轨道半径
     * @param orbitType 轨道类型
     * @param clockwise 是否顺时针运动
     * @return 轨道路径对象
     */
    public OrbitPath getOrCreateOrbitPath(String pathId, String worldName,
                                          double centerX, double centerZ,
                                          double radius, OrbitType orbitType,
                                          boolean clockwise) {
        // When the id already exists the stored path is returned unchanged and all the other
        // arguments are ignored.
        return orbitPaths.computeIfAbsent(pathId, id -> new OrbitPath(id, worldName,
                centerX, centerZ, radius, orbitType, clockwise));
    }

    /**
     * 获取所有活动卫星实体
     */
    public Map<UUID, SatelliteEntity> getActiveSatellites() {
        return Collections.unmodifiableMap(activeSatellites);
    }

    /**
     * 注册活动卫星
     */
    public void registerSatellite(SatelliteEntity satellite) {
        // Replaces any entity already registered under the same satellite id.
        activeSatellites.put(satellite.getSatellite().getSatelliteId(), satellite);
    }

    /**
     * 注销活动卫星（标记删除）
     */
    public void unregisterSatellite(UUID satelliteId) {
        // The row is not deleted here; the id waits in pendingDeletions until saveAllSatellites
        // runs.
        activeSatellites.remove(satelliteId);
        pendingDeletions.add(satelliteId);

        // 通知 SatelliteSystem 及其 CarrierManager 更新内存状态
        var system = plugin.getSystemRegistry().getSystem(
                io.eldevan.mineCommunicationR.core.communication.CommunicationSystem.SystemType.SATELLITE);
        // The pattern match skips the notification when the registry returns nothing or a
        // different system type.
        if (system instanceof SatelliteSystem ss) {
            ss.getCarrierManager().onSatelliteRemoved(satelliteId);
        }
    }

    /**
     * 获取卫星实体
     */
    public SatelliteEntity getSatelliteEntity(UUID satelliteId) {
        return activeSatellites.get(satelliteId);
    }

    /**
     * 获取玩家拥有的卫星数量
     */
    public int getSatelliteCountByOwner(UUID ownerId) {
        int count = 0;
        for (SatelliteEntity satEntity : activeSatellites.values()) {
            // Calls equals on the stored owner id, so every registered satellite needs a non-null
            // owner.
            if (satEntity.getSatellite().getOwnerId().equals(ownerId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 查找覆盖某位置的可用卫星
     */
    public List<Satellite> findServiceableSatellites(Location location) {
        // Always a fresh list, returned empty for locations outside the main world.
        List<Satellite> result = new ArrayList<>();

        // 首先检查位置是否在主世界
        if (!isInMainWorld(location)) {
            return result;
        }

        for (SatelliteEntity satEntity : activeSatellites.values()) {
            Satellite sat = satEntity.getSatellite();
            if (sat.isOperational() && sat.isInServiceRange(location)) {
                result.add(sat);
            }
        }

        return result;
    }

    /**
     * 检查位置是否在主世界（world）中
     * 卫星服务只在主世界中生效
     */
    private boolean isInMainWorld(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Only the world named exactly world counts; satellites never serve any other dimension or
        // world.
        return "world".equals(location.getWorld().getName());
    }

    /**
     * 从数据库加载卫星数据
     * 在构造时调用
     */
    private void loadSatellitesFromDatabase() {
        // 延迟加载
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The main-thread delayed task only hands the query to executeAsync; the 40-tick delay
            // is measured from construction.
            plugin.getDataManager().executeAsync(() -> {
                try {
                    Connection conn = plugin.getDataManager().getConnection();
                    // Crashed rows are excluded, so a crashed satellite whose row was not yet
                    // deleted is not reloaded.
                    String sql = "SELECT * FROM satellites WHERE status != 'CRASHED'";

                    try (PreparedStatement stmt = conn.prepareStatement(sql);
                         ResultSet rs = stmt.executeQuery()) {

                        int count = 0;
                        while (rs.next()) {
                            Satellite satellite = loadSatelliteFromResultSet(rs);
                            // A null result means its path could not be rebuilt; that row is
                            // skipped and not counted.
                            if (satellite != null) {
                                // 在主线程注册卫星实体
                                plugin.getServer().getScheduler().runTask(plugin, () ->
                                        registerSatelliteFromData(satellite));
                                count++;
                            }
                        }

                        plugin.getLogger().info("Loaded " + count + " satellites from database");
                    }
                } catch (SQLException e) {
                    // An SQL error ends the loop; satellites already queued for registration still
                    // register.
                    plugin.getLogger().log(Level.SEVERE, "Failed to load satellite data", e);
                }
            });
        }, 40L); // 延迟2秒
    }

    /**
     * 从ResultSet加载卫星数据
     * 使用数据库中保存的轨道参数重建轨道路径
     *
     * @throws SQLException if database access fails
     */
    private Satellite loadSatelliteFromResultSet(ResultSet rs) throws SQLException {
        // Reads every column first, then resolves the path: a loaded path is reused, otherwise one
        // is rebuilt from the saved orbit columns and stored in orbitPaths for later rows with the
        // same id.
        UUID satelliteId = UUID.fromString(rs.getString("satellite_id"));
        UUID ownerId = UUID.fromString(rs.getString("owner_uuid"));
        String orbitPathId = rs.getString("orbit_path_id");
        String worldName = rs.getString("world_name");
        double x = rs.getDouble("current_x");
        double y = rs.getDouble("current_y");
        double z = rs.getDouble("current_z");
        double orbitCenterX = rs.getDouble("orbit_center_x");
        double orbitCenterZ = rs.getDouble("orbit_center_z");
        double orbitRadius = rs.getDouble("orbit_radius");
        String orbitTypeStr = rs.getString("orbit_type");

        // 尝试从 orbitPaths 获取轨道路径，不存在则从数据库参数重建
        OrbitPath path = orbitPaths.get(orbitPathId);
        if (path == null) {
            path = rebuildOrbitPathFromData(orbitPathId, worldName,
                    orbitCenterX, orbitCenterZ, orbitRadius, orbitTypeStr, x, z);
            if (path == null) {
                plugin.getLogger().warning("Cannot rebuild orbit path for satellite " +
                        satelliteId + ": " + orbitPathId);
                return null;
            }
        }

        // Taken from the path, so a config-defined type overrides the orbit_type column.
        OrbitType orbitType = path.getOrbitType(); // 使用路径中的类型
        Satellite satellite = new Satellite(satelliteId, ownerId, orbitPathId, worldName,
                orbitType);

        satellite.setMaxFuel(rs.getDouble("max_fuel"));
        satellite.setFuel(rs.getDouble("fuel"));
        // The stored status text must match a SatelliteStatus constant name exactly.
        satellite.setStatus(SatelliteStatus.valueOf(rs.getString("status")));
        satellite.setOrbitProgress(rs.getDouble("orbit_progress"));

        String carrierId = rs.getString("carrier_id");
        // A null column leaves the carrier id at whatever the Satellite constructor set.
        if (carrierId != null) {
            satellite.setCarrierId(carrierId);
        }

        // 恢复当前位置
        World world = Bukkit.getWorld(worldName);
        // If the world is not loaded the position stays null, and registerSatelliteFromData later
        // tries to compute one from the path.
        if (world != null) {
            satellite.setCurrentPosition(new Location(world, x, y, z));
        }

        return satellite;
    }

    /**
     * 从数据库保存的参数重建轨道路径
     * 这样即使 config.yml 中没有对应配置，也能正确加载卫星
     *
     * @param pathId 轨道路径ID
     * @param worldName 世界名称
     * @param dbCenterX 数据库保存的中心X坐标（可能为0，表示旧数据）
     * @param dbCenterZ 数据库保存的中心Z坐标（可能为0，表示旧数据）
     * @param dbRadius 数据库保存的半径（可能为0，表示旧数据）
     * @param dbOrbitType 数据库保存的轨道类型字符串（可能为null，表示旧数据）
     * @param satX 卫星当前X坐标（用于旧数据兼容）
     * @param satZ 卫星当前Z坐标（用于旧数据兼容）
     * @return 重建的轨道路径，如果无法重建则返回null
     */
    private OrbitPath rebuildOrbitPathFromData(String pathId, String worldName,
            double dbCenterX, double dbCenterZ,
            double dbRadius, String dbOrbitType,
            double satX, double satZ) {
        // 解析轨道类型
        OrbitType orbitType = null;

        // 优先使用数据库保存的轨道类型
        if (dbOrbitType != null && !dbOrbitType.isEmpty()) {
            // valueOf needs an exact constant name; an unknown name leaves the type null and falls
            // through to the suffix rule.
            try {
                orbitType = OrbitType.valueOf(dbOrbitType);
            } catch (IllegalArgumentException e) {
                // 无效的轨道类型，尝试从路径ID推断
            }
        }

        // 如果数据库没有保存类型，从路径ID推断（兼容旧数据）
        if (orbitType == null) {
            // Suffix match on the path id, case-sensitive; for example the id alpha_MEO yields
            // MEO, while alpha_meo matches nothing.
            for (OrbitType type : OrbitType.values()) {
                if (pathId.endsWith("_" + type.name())) {
                    orbitType = type;
                    break;
                }
            }
        }

        if (orbitType == null) {
            // With no type, the caller logs a warning and skips the satellite.
            return null;
        }

        // 确定中心点和半径
        double centerX, centerZ, radius;

        // 如果数据库保存了轨道参数，直接使用
        if (dbRadius > 0) {
            centerX = dbCenterX;
            centerZ = dbCenterZ;
            radius = dbRadius;
        } else {
            // 旧数据兼容：使用卫星当前位置作为中心点
            centerX = satX;
            centerZ = satZ;
            radius = getOrbitRadiusForType(orbitType);
        }

        // Rebuilt paths are always clockwise because no direction is saved; storing the path lets
        // later rows with the same id reuse it.
        OrbitPath path = new OrbitPath(pathId, worldName,
                centerX, centerZ, radius, orbitType, true);
        orbitPaths.put(pathId, path);

        plugin.getLogger().info("Rebuilt orbit path: " + pathId +
                " (center: " + centerX + ", " + centerZ + ", radius: " + radius + ")");
        return path;
    }

    /**
     * 从卫星位置重建轨道路径（旧接口，保持兼容）
     *
     * @deprecated 使用 rebuildOrbitPathFromData 替代
     */
    @Deprecated
    private OrbitPath rebuildOrbitPath(String pathId, String worldName, double satX, double satZ) {
        // Same suffix rule as rebuildOrbitPathFromData, but always centres the path on the
        // satellite's saved X/Z with the type's default radius.
        OrbitType orbitType = null;
        for (OrbitType type : OrbitType.values()) {
            if (pathId.endsWith("_" + type.name())) {
                orbitType = type;
                break;
            }
        }

        if (orbitType == null) {
            return null;
        }

        double centerX = satX;
        double centerZ = satZ;
        double radius = getOrbitRadiusForType(orbitType);

        OrbitPath path = new OrbitPath(pathId, worldName, centerX, centerZ, radius, orbitType, true);
        orbitPaths.put(pathId, path);

        plugin.getLogger().info("Rebuilt orbit path: " + pathId);
        return path;
    }

    /**
     * 获取轨道类型的默认半径
     */
    private double getOrbitRadiusForType(OrbitType type) {
        // GEO gets radius 0, which makes OrbitPath return its centre for every progress value.
        return switch (type) {
            case LEO -> 300;
            case MEO -> 500;
            case GEO -> 0;
        };
    }

    /**
     * 从数据注册卫星（加载时使用）
     */
    private void registerSatelliteFromData(Satellite satellite) {
        // 如果卫星没有位置信息，计算一个
        if (satellite.getCurrentPosition() == null) {
            // Only reached when the saved world was not loaded at read time; the position is
            // derived from the saved progress if the path's world is loaded now.
            OrbitPath path = orbitPaths.get(satellite.getOrbitPathId());
            if (path != null) {
                World world = Bukkit.getWorld(path.getWorldName());
                if (world != null) {
                    Location pos = path.getActualPositionAtProgress(satellite.getOrbitProgress(), world);
                    satellite.setCurrentPosition(pos);
                }
            }
        }

        // The entity is built here on the main thread and replaces any entry with the same id.
        SatelliteEntity entity = new SatelliteEntity(plugin, satellite);
        activeSatellites.put(satellite.getSatelliteId(), entity);
    }

    /**
     * 保存卫星到数据库
     */
    public void saveSatellite(Satellite satellite) {
        // Queues one upsert keyed on satellite_id, so the same call both inserts a new satellite
        // and updates an existing row.
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = """
                    MERGE INTO satellites (satellite_id, owner_uuid, orbit_path_id,
                        fuel, max_fuel, launch_time, status, carrier_id, world_name,
                        current_x, current_y, current_z, orbit_progress,
                        orbit_center_x, orbit_center_z, orbit_radius, orbit_type)
                    KEY(satellite_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """;

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    setSatelliteParameters(stmt, satellite);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to save satellite data: " + satellite.getSatelliteId(), e);
            }
        });
    }

    /**
     * 设置卫星保存参数
     * 包括轨道参数，用于重启后重建轨道
     *
     * @throws SQLException if database access fails
     */
    private void setSatelliteParameters(PreparedStatement stmt, Satellite sat) throws SQLException {
        // Fills all 17 placeholders in the column order of both MERGE statements; any reordering
        // here must match the column list.
        Location pos = sat.getCurrentPosition();
        stmt.setString(1, sat.getSatelliteId().toString());
        stmt.setString(2, sat.getOwnerId().toString());
        stmt.setString(3, sat.getOrbitPathId());
        stmt.setDouble(4, sat.getFuel());
        stmt.setDouble(5, sat.getMaxFuel());
        stmt.setLong(6, sat.getLaunchTime());
        stmt.setString(7, sat.getStatus().name());
        stmt.setString(8, sat.getCarrierId());
        stmt.setString(9, sat.getWorldName());
        // A satellite with no position is saved at (0, 0, 0).
        stmt.setDouble(10, pos != null ? pos.getX() : 0);
        stmt.setDouble(11, pos != null ? pos.getY() : 0);
        stmt.setDouble(12, pos != null ? pos.getZ() : 0);
        stmt.setDouble(13, sat.getOrbitProgress());
        // 轨道参数
        OrbitPath path = orbitPaths.get(sat.getOrbitPathId());
        // When the path is unknown the saved radius is 0, so a reload treats the row as lacking
        // orbit parameters and centres a rebuilt path on the saved position.
        if (path != null) {
            stmt.setDouble(14, path.getCenterX());
            stmt.setDouble(15, path.getCenterZ());
            stmt.setDouble(16, path.getRadius());
            stmt.setString(17, path.getOrbitType().name());
        } else {
            stmt.setDouble(14, 0);
            stmt.setDouble(15, 0);
            stmt.setDouble(16, 0);
            // Falls back to LEO only when the satellite itself has no type.
            stmt.setString(17, sat.getOrbitType() != null ? sat.getOrbitType().name() : "LEO");
        }
    }

    /**
     * 保存所有卫星到数据库
     * 同时处理待删除的坠毁卫星
     */
    public void saveAllSatellites() {
        // One async task first upserts every active satellite, then deletes the pending ids.
        plugin.getDataManager().executeAsync(() -> {
            // 保存所有活跃卫星
            for (SatelliteEntity entity : activeSatellites.values()) {
                saveSatelliteSync(entity.getSatellite());
            }

            // 处理待删除的坠毁卫星
            if (!pendingDeletions.isEmpty()) {
                // The set is copied, then the copied ids are removed before the deletes run. A
                // delete that fails is logged and not retried.
                Set<UUID> toDelete = new HashSet<>(pendingDeletions);
                pendingDeletions.removeAll(toDelete);

                for (UUID satelliteId : toDelete) {
                    deleteSatelliteSync(satelliteId);
                }
                // The count includes deletes that failed and were only logged.
                plugin.getLogger().info("Deleted " + toDelete.size() + " crashed satellites from database");
            }
        });
    }

    /**
     * 标记卫星记录待删除（下次保存时从数据库删除）
     */
    @Deprecated
    public void deleteSatellite(UUID satelliteId) {
        // Only queues the id; the satellite stays in activeSatellites and the carrier manager is
        // not notified.
        pendingDeletions.add(satelliteId);
    }

    /**
     * 同步保存卫星数据（在异步线程中调用）
     */
    private void saveSatelliteSync(Satellite satellite) {
        // Runs on the calling thread; a failure is logged for this satellite alone, so
        // saveAllSatellites continues with the rest.
        try {
            Connection conn = plugin.getDataManager().getConnection();
            String sql = """
                MERGE INTO satellites (satellite_id, owner_uuid, orbit_path_id,
                    fuel, max_fuel, launch_time, status, carrier_id, world_name,
                    current_x, current_y, current_z, orbit_progress,
                    orbit_center_x, orbit_center_z, orbit_radius, orbit_type)
                KEY(satellite_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                setSatelliteParameters(stmt, satellite);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to save satellite data: " + satellite.getSatelliteId(), e);
        }
    }

    /**
     * 同步删除卫星数据（在异步线程中调用）
     */
    private void deleteSatelliteSync(UUID satelliteId) {
        // A failed delete is logged and the id is not put back into pendingDeletions.
        try {
            Connection conn = plugin.getDataManager().getConnection();
            String sql = "DELETE FROM satellites WHERE satellite_id = ?";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, satelliteId.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to delete satellite data: " + satelliteId, e);
        }
    }

}
