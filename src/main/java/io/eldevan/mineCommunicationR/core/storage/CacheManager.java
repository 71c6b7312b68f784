/*
 * Fronts four sub-caches (player data, device data, device locations and a device type index) and
 * writes device rows to the devices table through DataManager's worker pool. Construction starts a
 * repeating asynchronous Bukkit timer. When either data cache reports dirty entries, the timer
 * queues a flush of both onto the database executor. Registering a device updates the type index
 * and location cache at once and queues the row write. Unregistering clears all three device
 * caches before queuing the delete. saveAllSync cancels the timer before the final write, so it is
 * meant to be the last call.
 */
package io.eldevan.mineCommunicationR.core.storage;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.constants.CacheConstants;
import io.eldevan.mineCommunicationR.core.storage.cache.DeviceCacheManager;
import io.eldevan.mineCommunicationR.core.storage.cache.DeviceLocationCache;
import io.eldevan.mineCommunicationR.core.storage.cache.DeviceTypeIndex;
import io.eldevan.mineCommunicationR.core.storage.cache.PlayerCacheManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

/**
 * 缓存管理器 - 协调玩家、设备、位置等子缓存
 */
@SuppressWarnings("SqlDialectInspection")
public class CacheManager {

    private final MineCommunicationR plugin;
    private final DataManager dataManager;

    /**
     * Only the two data caches are flushed or saved here; the location cache and type index are
     * filled from devices rows and by registerDevice.
     */
    private final PlayerCacheManager playerCacheManager;
    private final DeviceCacheManager deviceCacheManager;
    private final DeviceLocationCache deviceLocationCache;
    private final DeviceTypeIndex deviceTypeIndex;

    /**
     * Set once in the constructor and kept so both save methods can cancel the timer; nothing here
     * starts it again.
     */
    private BukkitTask flushTask;

    public CacheManager(MineCommunicationR plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;

        this.playerCacheManager = new PlayerCacheManager(plugin, dataManager);
        this.deviceCacheManager = new DeviceCacheManager(plugin, dataManager);
        this.deviceLocationCache = new DeviceLocationCache(plugin, dataManager);
        this.deviceTypeIndex = new DeviceTypeIndex();

        // Because the timer starts here, flushes can run before any load call has filled the
        // caches.
        startFlushTask();
    }

    /**
     * 启动定期刷写任务 (每30秒刷写脏数据)
     */
    private void startFlushTask() {
        // The timer body runs on a Bukkit async thread but only checks the dirty flags, so slow
        // database writes never hold a scheduler thread. The actual writes go to DataManager's
        // pool. The first run waits one full interval.
        this.flushTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::flushDirtyData,
                CacheConstants.FLUSH_INTERVAL_TICKS,
                CacheConstants.FLUSH_INTERVAL_TICKS
        );
    }

    /**
     * 异步加载所有数据到缓存
     */
    @Deprecated
    public void loadAllData() {
        // Returns at once, so callers cannot tell when loading ends, and an SQLException is only
        // logged.
        dataManager.executeAsync(() -> {
            try {
                playerCacheManager.loadAll();
                loadDevicesWithDetails();
                plugin.getLogger().info("All data loaded to cache");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "加载数据失败", e);
            }
        });
    }

    /**
     * 同步加载所有数据到缓存（阻塞式）
     */
    public void loadAllDataSync() {
        // Blocks the calling thread until the players and devices rows are read. If device loading
        // fails, the player data already loaded stays cached and the error is only logged.
        try {
            playerCacheManager.loadAll();
            loadDevicesWithDetails();
            plugin.getLogger().info("All data synchronously loaded to cache");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "同步加载数据失败", e);
        }
    }

    private void loadDevicesWithDetails() throws SQLException {
        // Uses the one shared DataManager connection. Closing the statement at the end of the
        // block also closes its ResultSet.
        try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(
                "SELECT id, type, data, location_world, location_x, location_y, location_z FROM devices")) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String deviceId = rs.getString("id");
                String deviceType = rs.getString("type");
                String data = rs.getString("data");

                // A row with null data is left out of the data cache but is still indexed by type
                // and location. Such a device can have a type and position but no cached data.
                if (data != null) {
                    deviceCacheManager.update(deviceId, data);
                }
                if (deviceType != null && !deviceType.isEmpty()) {
                    deviceTypeIndex.add(deviceId, deviceType);
                }

                // The location cache reads the location_* columns of the current row itself, so
                // this call must stay inside the loop before rs.next() moves on.
                deviceLocationCache.loadFromResultSet(deviceId, rs);
            }
        }
    }

    // ==================== 玩家数据操作 ====================

    public String getPlayerData(UUID uuid) {
        return playerCacheManager.get(uuid);
    }

    public void updatePlayerData(UUID uuid, String data) {
        playerCacheManager.update(uuid, data);
    }

    public void savePlayerDataImmediately(UUID uuid) {
        playerCacheManager.saveImmediately(uuid);
    }

    public void removePlayerData(UUID uuid) {
        playerCacheManager.remove(uuid);
    }

    // ==================== 设备数据操作 ====================

    public String getDeviceData(String deviceId) {
        return deviceCacheManager.get(deviceId);
    }

    public void updateDeviceData(String deviceId, String data) {
        deviceCacheManager.update(deviceId, data);
    }

    public void saveDeviceDataImmediately(String deviceId) {
        deviceCacheManager.saveImmediately(deviceId);
    }

    /**
     * Clears the device from memory only and leaves the database row in place; unregisterDevice is
     * the path that also deletes the row.
     */
    public void removeDeviceData(String deviceId) {
        deviceCacheManager.remove(deviceId);
        deviceLocationCache.remove(deviceId);
        deviceTypeIndex.remove(deviceId);
    }

    // ==================== 设备位置操作 ====================

    public Location getDeviceLocation(String deviceId) {
        return deviceLocationCache.get(deviceId);
    }

    public Map<String, Location> getDeviceLocationCache() {
        return deviceLocationCache.getAll();
    }

    public void updateDeviceLocation(String deviceId, Location location) {
        deviceLocationCache.update(deviceId, location);
    }

    public void saveDeviceLocation(String deviceId, Location location) {
        deviceLocationCache.save(deviceId, location);
    }

    // ==================== 设备类型索引 ====================

    public String getDeviceType(String deviceId) {
        return deviceTypeIndex.getType(deviceId);
    }

    public Set<String> getDevicesByType(String deviceType) {
        return deviceTypeIndex.getDevicesByType(deviceType);
    }

    /**
     * 获取指定类型且在范围内的设备，并附带位置信息
     */
    public Map<String, Location> findDevicesByTypeInRange(String deviceType, Location center, double radius) {
        // The type index holds no positions, so the full location map is handed to it for the
        // range test.
        return deviceTypeIndex.findInRange(deviceType, center, radius, deviceLocationCache.getAll());
    }

    /**
     * Ownership is a substring test: a device matches when its cached data text contains the
     * owner's UUID string anywhere. Devices of the type with no cached data or no cached location
     * are left out. A type with no devices gives an empty map.
     */
    public Map<String, Location> findDevicesByTypeOwnedBy(String deviceType, UUID ownerId) {
        Map<String, Location> result = new HashMap<>();
        Set<String> deviceIds = deviceTypeIndex.getDevicesByType(deviceType);

        if (deviceIds == null || deviceIds.isEmpty()) {
            return result;
        }

        for (String deviceId : deviceIds) {
            String data = getDeviceData(deviceId);
            if (data != null && data.contains(ownerId.toString())) {
                Location loc = deviceLocationCache.get(deviceId);
                if (loc != null) {
                    result.put(deviceId, loc);
                }
            }
        }

        return result;
    }

    // ==================== 设备注册与注销 ====================

    public void registerDevice(String deviceId, String deviceType, Location location) {
        // A null id is ignored. A null or empty type skips the index and a null location skips the
        // cache, but the row is still written in both cases.
        if (deviceId == null) return;

        if (deviceType != null && !deviceType.isEmpty()) {
            deviceTypeIndex.add(deviceId, deviceType);
        }
        if (location != null) {
            deviceLocationCache.save(deviceId, location);
        }

        // The caches were updated on the calling thread, so lookups see the device before this
        // queued write has run. Runtime exceptions thrown in here are caught and logged by
        // executeAsync's wrapper.
        dataManager.executeAsync(() -> {
            // H2's MERGE ... KEY (id) inserts a new row, or updates the listed columns of the row
            // with this id. The data and owner_uuid of an existing row stay as they were.
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(
                    "MERGE INTO devices (id, type, location_world, location_x, location_y, location_z) KEY (id) VALUES (?, ?, ?, ?, ?, ?)")) {
                stmt.setString(1, deviceId);
                stmt.setString(2, deviceType);
                if (location != null) {
                    // Only block coordinates are stored, so a location at x = 10.7 is written as
                    // 10.
                    stmt.setString(3, location.getWorld().getName());
                    stmt.setInt(4, location.getBlockX());
                    stmt.setInt(5, location.getBlockY());
                    stmt.setInt(6, location.getBlockZ());
                } else {
                    // With no location, the four location columns are set to SQL NULL, which also
                    // clears a location stored earlier for the same id.
                    stmt.setNull(3, Types.VARCHAR);
                    stmt.setNull(4, Types.INTEGER);
                    stmt.setNull(5, Types.INTEGER);
                    stmt.setNull(6, Types.INTEGER);
                }
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "注册设备失败", e);
            }
        });
    }

    public void unregisterDevice(String deviceId) {
        if (deviceId == null) return;

        // The caches are cleared at once and the delete is queued, so lookups stop finding the
        // device before its row is gone.
        removeDeviceData(deviceId);

        dataManager.executeAsync(() -> {
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(
                    "DELETE FROM devices WHERE id = ?")) {
                stmt.setString(1, deviceId);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "注销设备失败", e);
            }
        });
    }

    // ==================== 数据刷写与持久化 ====================

    private void flushDirtyData() {
        // Checked on the timer thread, so nothing is queued to the database pool while both caches
        // are clean.
        if (!playerCacheManager.hasDirtyData() && !deviceCacheManager.hasDirtyData()) {
            return;
        }

        dataManager.executeAsync(() -> {
            try {
                // Players are flushed before devices. An SQLException from the player flush skips
                // the device flush in this pass.
                int savedPlayers = playerCacheManager.flushDirty();
                int savedDevices = deviceCacheManager.flushDirty();
                if (savedPlayers > 0 || savedDevices > 0) {
                    plugin.getLogger().fine("已刷写 " + savedPlayers + " 条玩家数据和 " + savedDevices + " 条设备数据到数据库");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "刷写数据失败", e);
            }
        });
    }

    /**
     * Cancels the timer and queues the full save without waiting, so the data may not be written
     * yet when this returns.
     */
    @Deprecated
    public void saveAll() {
        if (flushTask != null) {
            flushTask.cancel();
        }

        dataManager.executeAsync(() -> {
            try {
                playerCacheManager.saveAllSync();
                deviceCacheManager.saveAllSync();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "保存数据失败", e);
            }
        });
    }

    /**
     * Blocks until both caches are written. Cancelling the timer first stops new periodic flushes
     * from being queued, though a flush already on the pool can still run. After this call, only
     * explicit saves write dirty data.
     */
    public void saveAllSync() {
        if (flushTask != null) {
            flushTask.cancel();
        }

        try {
            playerCacheManager.saveAllSync();
            deviceCacheManager.saveAllSync();
            plugin.getLogger().info("All data synchronously saved");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "同步保存数据失败", e);
        }
    }
}
