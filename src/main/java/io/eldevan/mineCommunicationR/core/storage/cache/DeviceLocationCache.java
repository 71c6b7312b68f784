/*
 * Caches device locations by device id and writes them to the location columns of the devices
 * table through dataManager.executeAsync. A caller fills the cache one row at a time by passing a
 * ResultSet already positioned on a devices row. update runs an UPDATE and, when it fails,
 * schedules up to three retries 20 ticks apart; save runs a MERGE once with no retry. Both put the
 * location in memory before the write, so get returns the new location even if the write fails.
 */
package io.eldevan.mineCommunicationR.core.storage.cache;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.DataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * 设备位置缓存管理器
 * 
 * 管理设备位置数据的缓存和持久化：
 * - 从数据库加载位置到内存
 * - 提供缓存访问接口
 * - 异步保存位置到数据库
 */
public class DeviceLocationCache {

    private final MineCommunicationR plugin;
    private final DataManager dataManager;
    private final Map<String, Location> locationCache = new ConcurrentHashMap<>();

    public DeviceLocationCache(MineCommunicationR plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * 从 ResultSet 加载位置数据
     */
    public void loadFromResultSet(String deviceId, ResultSet rs) throws SQLException {
        String worldName = rs.getString("location_world");
        // wasNull here refers to location_world; a device with no world gets no cached entry.
        if (worldName != null && !rs.wasNull()) {
            int x = rs.getInt("location_x");
            int y = rs.getInt("location_y");
            int z = rs.getInt("location_z");
            
            // wasNull reflects only the last column read, location_z; a null x or y is read by
            // getInt as 0.
            if (!rs.wasNull()) {
                World world = plugin.getServer().getWorld(worldName);
                // A world that is not loaded on the server leaves the device without a cached
                // location.
                if (world != null) {
                    locationCache.put(deviceId, new Location(world, x, y, z));
                }
            }
        }
    }

    /**
     * 获取设备位置
     */
    public Location get(String deviceId) {
        return locationCache.get(deviceId);
    }

    /**
     * 获取所有位置缓存 (只读)
     * 
     * @return 位置缓存的不可变视图
     */
    public Map<String, Location> getAll() {
        // The view cannot be modified by callers but still shows later puts and removes.
        return Collections.unmodifiableMap(locationCache);
    }

    /**
     * 更新缓存并异步保存到数据库
     */
    public void update(String deviceId, Location location) {
        if (deviceId == null || location == null) {
            return;
        }
        
        locationCache.put(deviceId, location);
        // Three retries means at most four attempts in all.
        updateWithRetry(deviceId, location, 3);
    }

    /**
     * 带重试的位置更新
     */
    private void updateWithRetry(String deviceId, Location location, int retriesLeft) {
        dataManager.executeAsync(() -> {
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(
                    "UPDATE devices SET location_world = ?, location_x = ?, location_y = ?, location_z = ? WHERE id = ?")) {
                
                // The location must have a world; block coordinates are floored, so x 10.7 is
                // stored as 10 and x -0.5 as -1.
                stmt.setString(1, location.getWorld().getName());
                stmt.setInt(2, location.getBlockX());
                stmt.setInt(3, location.getBlockY());
                stmt.setInt(4, location.getBlockZ());
                stmt.setString(5, deviceId);
                
                // UPDATE changes nothing when no row has this id, and the update count is ignored.
                stmt.executeUpdate();
            } catch (SQLException e) {
                if (retriesLeft > 0) {
                    plugin.getLogger().warning("Failed to update device location, will retry in 1 second: " + deviceId);
                    plugin.getServer().getScheduler().runTaskLaterAsynchronously(
                            plugin, 
                            () -> {
                                // The retry runs only while the cache still holds this same
                                // Location object, so a newer update or a remove cancels it
                                // instead of writing an older position.
                                if (locationCache.get(deviceId) == location) {
                                    updateWithRetry(deviceId, location, retriesLeft - 1);
                                }
                            }, 
                            20L
                    );
                } else {
                    // After the last retry fails, the error is logged with the exception and the
                    // cached location is kept.
                    plugin.getLogger().log(Level.SEVERE, "更新设备位置失败: " + deviceId, e);
                }
            }
        });
    }

    /**
     * 更新缓存并异步保存位置到数据库（不重试）
     */
    public void save(String deviceId, Location location) {
        if (deviceId == null || location == null) {
            return;
        }
        
        locationCache.put(deviceId, location);
        
        dataManager.executeAsync(() -> {
            // Unlike UPDATE, MERGE inserts a devices row when the id is missing.
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(
                    "MERGE INTO devices (id, location_world, location_x, location_y, location_z) KEY (id) VALUES (?, ?, ?, ?, ?)")) {
                
                stmt.setString(1, deviceId);
                stmt.setString(2, location.getWorld().getName());
                stmt.setInt(3, location.getBlockX());
                stmt.setInt(4, location.getBlockY());
                stmt.setInt(5, location.getBlockZ());
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                // There is no retry here; the cached location stays even though the database was
                // not changed.
                plugin.getLogger().log(Level.SEVERE, "保存设备位置失败", e);
            }
        });
    }

    /**
     * 移除设备位置缓存
     */
    public void remove(String deviceId) {
        // The database row keeps its location columns; only the cached entry goes.
        locationCache.remove(deviceId);
    }
}
