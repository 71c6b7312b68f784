/*
 * Keeps two concurrent maps consistent with each other: device id to type, and type to the set of
 * device ids of that type. add moves a device between sets when its type changes, and remove drops
 * it from both. findInRange scans only the set for one type and looks up positions in a location
 * map the caller passes in, such as the view from DeviceLocationCache.getAll. Type sets left empty
 * by add or remove stay in the map.
 */
package io.eldevan.mineCommunicationR.core.storage.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * 设备类型索引管理器
 * 
 * 维护设备类型到设备ID的双向映射：
 * - 设备ID -> 设备类型
 * - 设备类型 -> 设备ID集合
 * 
 * 优化类型查询操作，避免遍历所有设备
 */
public class DeviceTypeIndex {

    /**
     * 设备ID -> 设备类型
     */
    private final Map<String, String> deviceTypeCache = new ConcurrentHashMap<>();
    
    /**
     * 设备类型 -> 设备ID集合
     */
    private final Map<String, Set<String>> devicesByType = new ConcurrentHashMap<>();

    /**
     * 添加设备到类型索引
     * 
     * @param deviceId 设备ID
     * @param deviceType 设备类型
     */
    public void add(String deviceId, String deviceType) {
        // A null or empty type is ignored and any existing entry for the device is kept.
        if (deviceId == null || deviceType == null || deviceType.isEmpty()) {
            return;
        }
        
        // 更新双向映射
        String oldType = deviceTypeCache.put(deviceId, deviceType);
        // For a device added as radio and then as relay, it is removed from the radio set and
        // added to the relay set; re-adding the same type changes nothing because the set ignores
        // duplicates.
        if (oldType != null && !oldType.equals(deviceType)) {
            Set<String> oldDevices = devicesByType.get(oldType);
            if (oldDevices != null) {
                oldDevices.remove(deviceId);
            }
        }
        // The set is a concurrent key set, so findInRange can iterate it while other threads add
        // or remove ids.
        devicesByType.computeIfAbsent(deviceType, k -> ConcurrentHashMap.newKeySet()).add(deviceId);
    }

    /**
     * 从类型索引中移除设备
     * 
     * @param deviceId 设备ID
     */
    public void remove(String deviceId) {
        String deviceType = deviceTypeCache.remove(deviceId);
        if (deviceType != null) {
            Set<String> devices = devicesByType.get(deviceType);
            if (devices != null) {
                devices.remove(deviceId);
            }
        }
    }

    /**
     * 获取设备类型
     * 
     * @param deviceId 设备ID
     * @return 设备类型，不存在则 null
     */
    public String getType(String deviceId) {
        return deviceTypeCache.get(deviceId);
    }

    /**
     * 获取指定类型的所有设备ID
     * 
     * @param deviceType 设备类型
     * @return 设备ID集合的只读副本
     */
    public Set<String> getDevicesByType(String deviceType) {
        if (deviceType == null) {
            return Collections.emptySet();
        }
        Set<String> devices = devicesByType.get(deviceType);
        if (devices == null) {
            return Collections.emptySet();
        }
        // Copying makes the returned set a snapshot that later index changes do not alter.
        return Collections.unmodifiableSet(new HashSet<>(devices));
    }

    /**
     * 在范围内查找指定类型的设备
     * 
     * @param deviceType 设备类型
     * @param center 中心位置
     * @param radius 查询半径
     * @param locationCache 设备位置缓存
     * @return Map of (deviceId -> location) for devices in range
     */
    public Map<String, Location> findInRange(String deviceType, Location center, double radius, 
                                            Map<String, Location> locationCache) {
        // A radius of zero or less returns an empty map, so a device exactly at the center is not
        // found with radius 0.
        if (deviceType == null || center == null || radius <= 0) {
            return Collections.emptyMap();
        }
        
        Set<String> devicesOfType = devicesByType.get(deviceType);
        if (devicesOfType == null || devicesOfType.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Map<String, Location> result = new HashMap<>();
        // Comparing squared distances avoids a square root: radius 5 gives 25, and a device offset
        // by (3, 4, 0) is at 25 and is included.
        final double radiusSquared = radius * radius;
        
        // 只遍历指定类型的设备,而不是所有设备
        for (String deviceId : devicesOfType) {
            Location location = locationCache.get(deviceId);
            // The world check comes first because Bukkit's distanceSquared throws when the two
            // locations are in different worlds.
            if (location != null && 
                location.getWorld() != null && 
                location.getWorld().equals(center.getWorld()) &&
                location.distanceSquared(center) <= radiusSquared) {
                result.put(deviceId, location);
            }
        }
        
        return Collections.unmodifiableMap(result);
    }
}
