/*
 * Finds communication device blocks through the CacheManager's location index and each block's PDC
 * data. It also turns block positions into string ids of the form world_x_y_z_type and back.
 * Nearby and per-player queries call findDevicesByLocationIndex and store a copy of the result in
 * queryCache, with its time in cacheTimestamps. Both maps share the same key and are pruned
 * together by cleanExpiredCache at the start of each cached query. The static id parser uses
 * DeviceIdFormatter.zIndex to locate the coordinates.
 */
package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.constants.CacheConstants;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class DeviceFinder {
    
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    /**
     * Holds the cached result list for each query key. Only copies go in and come out, so a caller
     * can change a returned list without touching the cache.
     */
    private final Map<String, List<Block>> queryCache;
    /**
     * Holds the time each key was stored, in epoch milliseconds. An entry is served only while its
     * timestamp is younger than the expiry constant.
     */
    private final Map<String, Long> cacheTimestamps;
    
    public DeviceFinder(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.queryCache = new ConcurrentHashMap<>();
        this.cacheTimestamps = new ConcurrentHashMap<>();
        this.pdcManager = plugin.getPdcManager();
    }
    
    /**
     * 清理过期查询缓存（不清理索引）
     */
    private void cleanExpiredCache() {
        // The clock is read once for the whole sweep, so every entry is judged against the same
        // moment.
        long currentTime = System.currentTimeMillis();
        // removeIf drops the old timestamp and, inside the same predicate, the matching cached
        // list, which keeps the two maps in step.
        cacheTimestamps.entrySet().removeIf(entry -> {
            if (currentTime - entry.getValue() > CacheConstants.QUERY_CACHE_EXPIRE_MS) { // 10秒缓存
                queryCache.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }
    
    /**
     * 查询附近的设备（使用位置索引）
     * @param player 玩家
     * @param deviceType 设备类型
     * @param maxDistance 最大距离
     * @return 设备方块列表
     */
    public List<Block> findNearbyDevices(Player player, String deviceType, double maxDistance) {
        Location playerLoc = player.getLocation();
        // The key holds the player and the block position, so a player who moves gets a fresh
        // result. maxDistance is truncated to int in the key, so 10.2 and 10.9
        // share an entry.
        String cacheKey = "nearby_" + player.getUniqueId() + "_" + deviceType + "_" + (int)maxDistance
            + "_" + playerLoc.getWorld().getName() + "_" + playerLoc.getBlockX() + "_" + playerLoc.getBlockY() + "_" + playerLoc.getBlockZ();
        
        // 检查查询缓存
        cleanExpiredCache();
        // cleanExpiredCache has just run, but the timestamp is still checked here, so an entry
        // without a timestamp, or one that aged past the expiry since the sweep, is not served.
        if (queryCache.containsKey(cacheKey)) {
            Long timestamp = cacheTimestamps.get(cacheKey);
            if (timestamp != null && System.currentTimeMillis() - timestamp < CacheConstants.QUERY_CACHE_EXPIRE_MS) { // 10秒缓存
                // Returns a copy so the caller's edits do not reach the cached list.
                return new ArrayList<>(queryCache.get(cacheKey));
            }
        }
        
        // 使用位置索引进行空间查询
        List<Block> devices = new ArrayList<>();
        
        // 从缓存管理器获取附近的设备位置
        devices.addAll(findDevicesByLocationIndex(playerLoc, deviceType, maxDistance));
        
        // 缓存查询结果
        queryCache.put(cacheKey, new ArrayList<>(devices));
        // The timestamp is stored after the list, and the lookup above requires a non-null
        // timestamp, so a half-written entry is never served.
        cacheTimestamps.put(cacheKey, System.currentTimeMillis());
        
        return devices;
    }
    
    /**
     * 基于位置索引查找设备
     * @param location 中心位置
     * @param deviceType 设备类型
     * @param maxDistance 最大距离
     * @return 设备方块列表
     */
    public List<Block> findDevicesByLocationIndex(Location location, String deviceType, double maxDistance) {
        List<Block> devices = new ArrayList<>();
        CacheManager cacheManager = plugin.getCacheManager();
        
        // 使用缓存管理器的范围查询方法
        Map<String, Location> devicesInRange = cacheManager.findDevicesByTypeInRange(deviceType, location, maxDistance);
        
        // 转换为Block列表
        for (Map.Entry<String, Location> entry : devicesInRange.entrySet()) {
            Location deviceLoc = entry.getValue();
            // Entries whose stored location is null, or whose world is no longer loaded (getWorld
            // returns null), are dropped instead of being turned into blocks.
            if (deviceLoc != null && deviceLoc.getWorld() != null) {
                // getBlock gives whatever block is at that spot now. This method does not check
                // that the block still carries device data.
                Block block = deviceLoc.getBlock();
                devices.add(block);
            }
        }
        
        return devices;
    }
    
    /**
     * 查询玩家拥有的设备
     * @param player 玩家
     * @param deviceType 设备类型
     * @return 设备方块列表
     */
    public List<Block> findPlayerDevices(Player player, String deviceType) {
        List<Block> devices = new ArrayList<>();
        UUID playerUuid = player.getUniqueId();
        // Unlike the nearby key, this key holds no position. Within the expiry window, a player
        // who has moved still gets the earlier list.
        String cacheKey = "player_" + playerUuid + "_" + deviceType;
        
        // 检查查询缓存
        cleanExpiredCache();
        if (queryCache.containsKey(cacheKey)) {
            Long timestamp = cacheTimestamps.get(cacheKey);
            if (timestamp != null && System.currentTimeMillis() - timestamp < CacheConstants.QUERY_CACHE_EXPIRE_MS) { // 10秒缓存
                return new ArrayList<>(queryCache.get(cacheKey));
            }
        }
        
        // 先检查玩家附近的设备
        Location playerLoc = player.getLocation();
        // Owned devices farther than 100 blocks from the player are never returned by this method.
        double maxDistance = 100; // 只在玩家附近100格内查找设备
        
        // 从位置索引中获取附近的设备
        List<Block> nearbyDevices = findDevicesByLocationIndex(playerLoc, deviceType, maxDistance);
        
        // 过滤出玩家拥有的设备
        for (Block block : nearbyDevices) {
            // 首先检查是否是设备方块
            if (pdcManager.isMineCommunicationBlock(block)) {
                // The owner is stored as the UUID's string form, so it is compared as text. A
                // block with no owner entry gives null and is skipped.
                String ownerUuidStr = pdcManager.getBlockPDC(block).get(pdcManager.getKeys().deviceOwner(), PersistentDataType.STRING);
                if (ownerUuidStr != null && ownerUuidStr.equals(playerUuid.toString())) {
                    devices.add(block);
                }
            }
        }
        
        // 缓存查询结果
        queryCache.put(cacheKey, new ArrayList<>(devices));
        cacheTimestamps.put(cacheKey, System.currentTimeMillis());
        
        return devices;
    }
    
    /**
     * 查询最近的设备
     * @param location 中心位置
     * @param deviceType 设备类型
     * @param maxDistance 最大距离
     * @return 最近的设备方块，如果没有找到则返回null
     */
    public Block findNearestDevice(Location location, String deviceType, double maxDistance) {
        Block nearest = null;
        // The search starts at maxDistance and uses a strict less-than test, so a device exactly
        // at maxDistance is never chosen. If no device is closer, null is returned.
        double nearestDistance = maxDistance;
        
        // 使用位置索引查询
        List<Block> nearbyDevices = findDevicesByLocationIndex(location, deviceType, maxDistance);
        
        for (Block block : nearbyDevices) {
            // The closest block seen so far is kept. If two blocks are equally close, the earlier
            // one stays.
            double distance = location.distance(block.getLocation());
            if (distance < nearestDistance) {
                nearest = block;
                nearestDistance = distance;
            }
        }
        
        return nearest;
    }

    /**
     * 从缓存管理器记录的位置中找出仍是通信设备的方块，最多返回 maxResults 个。
     */
    public List<Block> findAllDevicesInLoadedChunks(int maxResults) {
        List<Block> out = new ArrayList<>();
        // 使用缓存管理器中的缓存数据
        CacheManager cacheManager = plugin.getCacheManager();
        for (Map.Entry<String, Location> entry : cacheManager.getDeviceLocationCache().entrySet()) {
            // The limit is checked before each entry, so at most maxResults blocks are returned,
            // and a limit of zero or below gives an empty list. Which devices make the cut follows
            // the cache map's iteration order.
            if (out.size() >= maxResults) break;
            Location deviceLoc = entry.getValue();
            if (deviceLoc != null && deviceLoc.getWorld() != null) {
                Block block = deviceLoc.getBlock();
                // 仅包含当前块确实是设备的项
                if (pdcManager.isMineCommunicationBlock(block)) {
                    out.add(block);
                }
            }
        }
        return out;
    }
    
    /**
     * 生成设备唯一ID
     * 格式: world_x_y_z_type
     * @param block 设备方块
     * @return 设备ID
     */
    public String generateDeviceId(Block block) {
        Location loc = block.getLocation();
        // A block with no stored type still gets an id, which then ends in "unknown".
        String type = pdcManager.getBlockType(block);
        
        // Example: a radio at (-5, 64, 10) in world my_world gives my_world_-5_64_10_radio, and
        // getBlockFromDeviceId parses that id back to the same spot.
        return String.format("%s_%d_%d_%d_%s",
            loc.getWorld().getName(),
            loc.getBlockX(),
            loc.getBlockY(),
            loc.getBlockZ(),
            type != null ? type : "unknown"
        );
    }
    
    /**
     * 从设备ID获取方块
     * @param plugin 插件实例
     * @param deviceId 设备ID
     * @return 设备方块，如果无效则返回null
     */
    public static Block getBlockFromDeviceId(MineCommunicationR plugin, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        
        // 解析设备ID格式: world_x_y_z_type (世界名和类型都可能含下划线)
        String[] parts = deviceId.split("_");
        
        // 至少需要5部分: world_x_y_z_type
        if (parts.length < 5) {
            // Fewer than five parts cannot hold a world, three coordinates and a type.
            return null;
        }
        
        try {
            // z 是类型之前最后一个数字部分，然后是 y, x 坐标，前面是世界名
            int zi = DeviceIdFormatter.zIndex(parts);
            // Trace for my_world_-5_64_10_radio: the parts are [my, world, -5, 64, 10, radio], so
            // zi is 4, giving z=10, y=64 and x=-5, and parts 0 and 1 form the world name. If
            // zIndex stops at 3 on a non-numeric part, parseInt throws and the catch returns null.
            int z = Integer.parseInt(parts[zi]);
            int y = Integer.parseInt(parts[zi - 1]);
            int x = Integer.parseInt(parts[zi - 2]);
            
            // 提取世界名（可能包含下划线，所以用StringBuilder）
            StringBuilder worldNameBuilder = new StringBuilder();
            // Everything before x is joined back with "_", so world names that contain
            // underscores round-trip.
            for (int i = 0; i < zi - 2; i++) {
                if (i > 0) worldNameBuilder.append("_");
                worldNameBuilder.append(parts[i]);
            }
            String worldName = worldNameBuilder.toString();
            
            // A world that is not loaded, or was never loaded, gives null here, and the method
            // returns null.
            World world = plugin.getServer().getWorld(worldName);
            
            if (world == null) {
                return null;
            }
            
            Block block = world.getBlockAt(x, y, z);
            
            // 不在此处校验 PDC，调用方如需强校验，可自行使用 isMineCommunicationBlock。
            return block;
        } catch (NumberFormatException e) {
            // 解析坐标失败
            return null;
        }
    }
    
    /**
     * 从设备ID获取方块，并验证类型
     * @param plugin 插件实例
     * @param deviceId 设备ID
     * @param expectedType 期望的设备类型
     * @return 设备方块，如果无效或类型不匹配则返回null
     */
    public static Block getBlockFromDeviceId(MineCommunicationR plugin, String deviceId, String expectedType) {
        // Parses the id first, and any null from the parse is returned unchanged.
        Block block = getBlockFromDeviceId(plugin, deviceId);
        
        if (block == null) {
            return null;
        }
        
        // 验证是否是设备方块
        PDCManager pdcManager = plugin.getPdcManager();
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return null;
        }
        
        // 验证类型是否匹配
        String actualType = pdcManager.getBlockType(block);
        // expectedType must not be null, because equals is called on it. A block with no stored
        // type never matches.
        if (!expectedType.equals(actualType)) {
            return null;
        }
        
        return block;
    }
    
    /**
     * 查找相邻的通信设备
     * @param block 中心方块
     * @param deviceType 设备类型
     * @return 相邻的同类型设备，如果没有则返回null
     */
    public Block findAdjacentDevice(Block block, String deviceType) {
        // 检查六个方向
        int[][] directions = {
            {1, 0, 0}, {-1, 0, 0},  // 东西
            {0, 1, 0}, {0, -1, 0},  // 上下
            {0, 0, 1}, {0, 0, -1}   // 南北
        };
        
        // The faces are tried in the listed order, and the first match is returned. Diagonal
        // neighbours are not checked.
        for (int[] dir : directions) {
            Block adjacent = block.getRelative(dir[0], dir[1], dir[2]);
            if (pdcManager.isMineCommunicationBlock(adjacent)) {
                String type = pdcManager.getBlockType(adjacent);
                // deviceType must be non-null. A neighbour whose stored type is null simply fails
                // to match.
                if (deviceType.equals(type)) {
                    return adjacent;
                }
            }
        }
        
        return null;
    }
}
