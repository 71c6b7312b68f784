/*
 * Runs beacon signalling for campfire-based beacons. sendSignal checks the block's device type,
 * its height above the surrounding terrain and its coal fuel, then burns fuel and lights it.
 * sendSignalChain then spreads the signal: for each of twelve 30-degree directions it picks the
 * nearest visible, unvisited beacon within weather-reduced range. It draws a ray to that beacon
 * and, after a distance-based delay, burns its fuel, lights it and recurses. One visited-ID set
 * per signal, shared by all scheduled hops, stops a beacon from being signalled twice.
 */
package io.eldevan.mineCommunicationR.systems.stage2.beacon;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.constants.PhysicsConstants;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.LocationUtils;
import io.eldevan.mineCommunicationR.core.util.MathUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 信標系統管理器.
 * 處理燈塔方塊偵測、訊號傳輸與燃料管理。
 */
public class BeaconManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;
    private final BeaconEffectService effectService;

    // 常數
    private final double minHeight;
    private final double fuelConsumption;
    /**
     * Fraction removed from both range and speed during a storm; the default 0.3 leaves 70%.
     */
    private final double weatherImpact;
    private final double signalSpeed;
    /**
     * Base search radius in blocks, used for chain hops and for counting beacons toward the
     * network advancement.
     */
    private final double signalRange;

    public BeaconManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        // This effect service draws the rays and does the lighting for every hop of every chain.
        this.effectService = new BeaconEffectService(plugin);

        // 從配置載入常數
        var config = plugin.getConfigManager().getConfig();
        this.minHeight = config.getDouble("systems.beacon.min_height", 10.0);
        this.fuelConsumption = config.getDouble("systems.beacon.fuel_consumption", 1.0);
        this.weatherImpact = config.getDouble("systems.beacon.weather_impact", 0.3);
        this.signalSpeed = config.getDouble("systems.beacon.signal_speed", PhysicsConstants.SPEED_OF_LIGHT); // 光速 (m/s)
        this.signalRange = config.getDouble("systems.beacon.signal_range", 100.0); // 100 blocks
    }

    /**
     * 檢查指定位置附近是否有燈塔.
     * 使用 10 方塊搜尋範圍。
     *
     * @param location 要檢查的位置
     * @return 如果附近有燈塔則為 true
     */
    public boolean hasBeaconNearby(Location location) {
        io.eldevan.mineCommunicationR.core.storage.CacheManager cacheManager = plugin.getCacheManager();
        // Looks only at beacon locations registered in the cache within 10 blocks; the blocks
        // themselves are not checked here.
        Map<String, Location> beaconsInRange = cacheManager.findDevicesByTypeInRange("beacon", location, 10);
        return !beaconsInRange.isEmpty();
    }

    /**
     * Check if a block is a beacon.
     * @param block The block to check
     * @return True if the block is a beacon
     */
    public boolean isBeacon(Block block) {
        // Delegates to the validation helper; the chain uses it to skip cache entries whose block
        // is no longer a beacon.
        return deviceValidationHelper.isDeviceOfType(block, "beacon");
    }

    /**
     * 從燈塔發送訊號給附近的接收器.
     * 接收器會在動畫完成後點亮。
     * 訊號鏈從不同角度擴散以覆蓋多個方向。
     * 檢查燃料、天氣狀況和高度。
     *
     * @param sender 發送光束的玩家
     * @param beacon 發送光束的燈塔方塊
     * @return 如果訊號傳輸成功則為 true
     */
    public boolean sendSignal(Player sender, Block beacon) {
        // Null arguments fail without a message, while each later check sends a localized error.
        // The order matters: consumeFuel changes the campfire, so it runs only after the height
        // and fuel-presence checks have passed.
        if (sender == null || beacon == null) {
            return false;
        }

        // 驗證方塊是燈塔方塊
        if (!isBeacon(beacon)) {
            io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedError(
                sender,
                "error.beacon.invalid_device"
            );
            return false;
        }

        // 檢查高度要求
        if (!checkHeight(beacon)) {
            io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedError(
                sender,
                "error.beacon.height_insufficient"
            );
            return false;
        }

        // 檢查燃料
        if (!hasFuel(beacon)) {
            io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedError(
                sender,
                "error.beacon.no_fuel"
            );
            return false;
        }

        // 消耗燃料將燈塔燈點亮
        if (!consumeFuel(beacon)) {
            io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedError(
                sender,
                "error.beacon.fuel_consume_failed"
            );
            return false;
        }

        // 點亮原始燈塔
        effectService.lightBeacon(beacon);

        // 追蹤已訪問的信標以防止重複處理
        Set<String> visitedBeacons = new HashSet<>();
        // The origin is marked visited before the chain starts, so no neighbour can signal back to
        // it.
        String beaconId = deviceFinder.generateDeviceId(beacon);
        visitedBeacons.add(beaconId);

        // 查找所有網絡中的信標以驗證網絡成就
        io.eldevan.mineCommunicationR.core.storage.CacheManager cacheManager = plugin.getCacheManager();
        Map<String, Location> beaconsInRange = cacheManager.findDevicesByTypeInRange("beacon", beacon.getLocation(), signalRange);
        // Counts registered beacons within the full signalRange of the origin, ignoring storms,
        // sight lines and whether the chain reaches them; three or more grant the network
        // advancement.
        int beaconCount = beaconsInRange.size();

        // 從原始燈塔開始傳播訊號
        sendSignalChain(sender, beacon, visitedBeacons);

        // 授予網絡成就
        if (beaconCount >= 3) {
            var advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                advManager.grantAndCheckStage(sender, "stage2/beacon_network");
            }
        }

        // Success is reported once the first hops are scheduled; a later hop can still stop for
        // lack of fuel without telling the player.
        io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedSuccess(
            sender,
            "success.beacon.signal_sent"
        );
        return true;
    }

    /**
     * 從原始燈塔開始傳播訊號鏈.
     * 訊號傳播到所有可達的燈塔並稍微延遲（基於距離）。
     * 接收器在動畫完成後點亮。
     *
     * 扇區邏輯（12 扇區）：
     * - 以原始燈塔為中心建立圓，分割成 12 個扇區（每個 30°）
     * - 掃描半徑內的所有燈塔，對每個燈塔根據水平方位角落入的扇區分配索引
     * - 對每個扇區選擇最近的目標燈塔
     * - 向每個扇區選定的燈塔排程傳輸
     *
     * @param sender 最初發送訊號的玩家
     * @param fromBeacon 訊號傳播的源燈塔
     * @param visitedBeacons 已訪問燈塔的集合（防止循環）
     */
    private void sendSignalChain(Player sender, Block fromBeacon, Set<String> visitedBeacons) {
        // Each call handles one source beacon and schedules its own further hops, which call back
        // into this method after their delay.
        if (fromBeacon == null || visitedBeacons == null) {
            return;
        }

        Location fromLoc = fromBeacon.getLocation();

        // 根據天氣狀況計算有效範圍
        boolean hasStorm = fromBeacon.getWorld().hasStorm();
        double weatherFactor = hasStorm ? (1.0 - weatherImpact) : 1.0;
        // Example: signalRange 100 and weatherImpact 0.3 give 70 blocks during a storm and 100
        // otherwise; only the source beacon's world weather is checked.
        double effectiveRange = signalRange * weatherFactor;

        // 對於視線檢查，從頂部表面中心使用起始點（略微抬高 0.2）
        Location fromCheck = fromLoc.clone().add(0.5, 1.2, 0.5);

        // 1. 以原始燈塔位置為中心掃描
        // 2. 對每個燈塔根據方位角（-180 到 180）計算角度
        // 扇區角度分配如下：
        // 0:-180~-150 1:-150~-120 2:-120~-90 3:-90~-60 4:-60~-30 5:-30~0
        // 6:0~30      7:30~60     8:60~90    9:90~120  10:120~150 11:150~180
        Map<Integer, Block> sectorNearest = new HashMap<>();

        // 從網絡快取中找所有網絡中範圍內的燈塔
        io.eldevan.mineCommunicationR.core.storage.CacheManager cacheManager = plugin.getCacheManager();
        // Candidates come from the device cache, so each entry is re-validated below as a real
        // beacon block.
        Map<String, Location> beaconsInRange = cacheManager.findDevicesByTypeInRange("beacon", fromLoc, effectiveRange);

        for (Map.Entry<String, Location> entry : beaconsInRange.entrySet()) {
            Location deviceLoc = entry.getValue();
            if (deviceLoc == null) continue;

            Block toBeacon = deviceLoc.getBlock();

            // 計算到源燈塔的距離
            double distance = toBeacon.getLocation().distance(fromLoc);

            if (!isBeacon(toBeacon)) continue;

            // Excludes the source block in case the range query includes it.
            if (toBeacon.equals(fromBeacon)) continue;

            Location toCheck = toBeacon.getLocation().clone().add(0.5, 1.2, 0.5);
            // Sight is tested between points 0.2 above the top centre of each block, so the line
            // runs just above both blocks rather than through them.
            if (!LocationUtils.hasLineOfSight(fromCheck, toCheck)) continue;

            String toBeaconId = deviceFinder.generateDeviceId(toBeacon);
            // Beacons already lit or already scheduled by this signal are skipped.
            if (visitedBeacons.contains(toBeaconId)) continue; // 急切地跳過已訪問的

            double yaw = MathUtils.calculateYaw(fromLoc, toBeacon.getLocation());
            // Maps yaw in -180..180 to sectors 0..11 in 30-degree steps. Yaw -45 gives floor(135 /
            // 30) = 4, and yaw exactly 180 gives 12, which the modulo wraps to sector 0.
            int sectorIndex = (int) Math.floor((yaw + 180.0) / SECTOR_ANGLE_DEGREES) % 12;
            // Covers yaw below -180, where Java's remainder would stay negative.
            if (sectorIndex < 0) sectorIndex += 12; // 標準化為 0..11

            Block current = sectorNearest.get(sectorIndex);
            // Keeps the closest beacon per sector; on equal distance the first one seen stays, so
            // at most 12 targets are chosen per hop.
            if (current == null || distance < current.getLocation().distance(fromLoc)) {
                sectorNearest.put(sectorIndex, toBeacon);
            }
        }

        // 根據天氣調整訊號速度
        double effectiveSpeed = hasStorm ? (signalSpeed * weatherFactor) : signalSpeed;

        // 為每個選定的扇區目標排程傳輸
        for (Block toBeacon : sectorNearest.values()) {
            // Each chosen target is marked visited when it is scheduled, not when it is reached.
            // Later scans in this signal therefore skip it, even if it then fails for lack of
            // fuel.
            final String toBeaconId = deviceFinder.generateDeviceId(toBeacon);

            // 計算從源燈塔到目標的距離
            double distance = toBeacon.getLocation().distance(fromLoc);

            // 計算按距離的傳播延遲
            long delayMs = MathUtils.calculateDelay(distance, effectiveSpeed);
            // The delay uses the storm-reduced speed and is converted from milliseconds to ticks
            // by integer division with a floor of 1: 0 to 99 ms give 1 tick, and 130 ms gives 2.
            // The ray animation length is computed separately at four ticks per block, so the
            // target may light before or after the ray arrives.
            long delayTicks = Math.max(1, delayMs / 50); // 至少 1 tick

            // 標記為已訪問以防止重新處理
            visitedBeacons.add(toBeaconId);

            // 播放動畫光束（帶動畫效果），持續時間按距離計算
            effectService.playSignalRayEffect(fromLoc, toBeacon.getLocation());

            // 延遲後排程執行
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // 在接收器處檢查並消耗燃料
                if (!hasFuel(toBeacon)) {
                    // 燃料不足，訊號在此處停止
                    return;
                }

                // The target must hold enough coal for the configured consumption; otherwise only
                // this branch ends, and other branches continue.
                if (!consumeFuel(toBeacon)) {
                    // 燃料消耗失敗，訊號在此處停止
                    return;
                }

                // 在接收器位置點亮信標
                effectService.lightBeacon(toBeacon);

                // 遞迴傳播訊號鏈
                sendSignalChain(sender, toBeacon, visitedBeacons);
            }, delayTicks);
        }
    }

    // 訊號扇區設置
    private static final double SECTOR_ANGLE_DEGREES = 30.0; // 每扇區角度

    /**
     * 檢查玩家附近是否有燈塔方塊.
     *
     * @param player 要檢查的玩家
     * @return 如果玩家 50 格內有燈塔則為 true
     */
    public boolean hasBeacon(Player player) {
        // 檢查附近的燈塔方塊
        Block beacon = deviceFinder.findNearestDevice(player.getLocation(), "beacon", DeviceConstants.DEFAULT_SEARCH_RADIUS);
        // Needs a device found by DeviceFinder within the default search radius that still passes
        // the beacon type check.
        return beacon != null && isBeacon(beacon);
    }

    /**
     * 檢查燈塔是否滿足最小高度要求.
     * 將燈塔周圍 5x5 區域（不含中心）的頂部高度求平均，加上配置的最小高度。
     * 使用 2 格水平半徑取得更穩定的環境檢測。
     *
     * @param block 燈塔方塊
     * @return 如果燈塔滿足高度要求則為 true
     */
    public boolean checkHeight(Block block) {
        Location beaconLoc = block.getLocation();

        // 取得中心坐標
        int beaconX = beaconLoc.getBlockX();
        int beaconY = beaconLoc.getBlockY();
        int beaconZ = beaconLoc.getBlockZ();

        // 取得周圍每個位置的頂部表面高度
        int totalHeight = 0;
        int count = 0;

        // 以中心為中心的 5x5 區域中的偵測點（排除中心）
        int radius = 2;

        // Covers the 5x5 square of columns around the beacon minus its own column, so count ends
        // at 24.
        for (int x = beaconX - radius; x <= beaconX + radius; x++) {
            for (int z = beaconZ - radius; z <= beaconZ + radius; z++) {
                // 跳過中心（代表燈塔）
                if (x == beaconX && z == beaconZ) {
                    continue;
                }

                // 檢查此位置的頂部表面高度
                int highestY = block.getWorld().getHighestBlockYAt(x, z);
                totalHeight += highestY;
                count++;
            }
        }

        // 確保找到有效的檢測點
        if (count == 0) {
            return false;
        }

        // 計算頂部表面高度的平均值
        double averageHeight = (double) totalHeight / count;

        var minHeightBlocks = (int) Math.ceil(minHeight);

        // Example: an average surface of 64.3 rounds up to 65 and minHeight 10 adds 10, so the
        // beacon must sit at Y 75 or higher. A fractional minHeight such as 9.5 also counts as 10.
        int requiredHeight = (int) Math.ceil(averageHeight) + minHeightBlocks;

        // 檢查燈塔放置 Y 是否滿足或超過要求高度
        return beaconY >= requiredHeight;
    }

    /**
     * 檢查燈塔是否有可用燃料.
     *
     * @param block 燈塔方塊
     * @return 如果燃料可用則為 true
     */
    public boolean hasFuel(Block block) {
        // 檢查營火中是否有煤炭作為燃料
        if (block.getState() instanceof org.bukkit.block.Campfire campfire) {
            // 檢查營火燃料
            for (int i = 0; i < campfire.getSize(); i++) {
                // Any campfire slot holding coal counts, whatever the amount; other items and
                // non-campfire blocks give no fuel. consumeFuel can still fail when the total is
                // below the configured consumption.
                ItemStack item = campfire.getItem(i);
                if (item != null && item.getType() == org.bukkit.Material.COAL) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * 從燈塔消耗燃料.
     *
     * @param block 燈塔方塊
     * @return 如果燃料消耗成功則為 true
     */
    public boolean consumeFuel(Block block) {
        // 從營火中消耗配置數量的煤炭
        if (block.getState() instanceof org.bukkit.block.Campfire campfire) {
            // The configured consumption is rounded up to whole coal: 1.0 takes 1 and 1.5 takes 2.
            // A value of 0 or less still needs at least one coal present but removes none.
            int remaining = (int) Math.ceil(fuelConsumption);
            int available = 0;
            for (int i = 0; i < campfire.getSize(); i++) {
                ItemStack item = campfire.getItem(i);
                if (item != null && item.getType() == org.bukkit.Material.COAL) {
                    available += item.getAmount();
                }
            }
            // Coal is totalled first, so it is removed only when the full amount exists and never
            // partially.
            if (available == 0 || available < remaining) {
                return false;
            }
            // Takes coal from slots in order, clearing any slot it empties.
            for (int i = 0; i < campfire.getSize() && remaining > 0; i++) {
                ItemStack item = campfire.getItem(i);
                if (item != null && item.getType() == org.bukkit.Material.COAL) {
                    int amount = item.getAmount();
                    int take = Math.min(amount, remaining);
                    if (amount > take) {
                        item.setAmount(amount - take);
                        campfire.setItem(i, item);
                    } else {
                        campfire.setItem(i, null);
                    }
                    remaining -= take;
                }
            }
            // getState returns a snapshot, so the changed slots reach the world only through
            // update.
            campfire.update();
            return true;
        }

        return false;
    }
}
