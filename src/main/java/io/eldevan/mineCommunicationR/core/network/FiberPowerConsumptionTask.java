/*
 * Charges power to every cached fiber switch on a repeating main-thread timer and records the
 * outcome as that node's powered state in FiberNetwork. Device ids and locations come from the
 * cache. Each run checks that the block is still a fiber switch, evicting stale entries, and skips
 * devices in unloaded chunks. start must be called before run is scheduled, and stop cancels it.
 */
package io.eldevan.mineCommunicationR.core.network;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.power.PowerService;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * 光交换机电力消耗定时任务
 * 按配置的间隔（默认 20 ticks）为所有光交换机消耗电力
 */
public class FiberPowerConsumptionTask implements Runnable {

    private final MineCommunicationR plugin;
    private final FiberNetwork fiberNetwork;
    private final PowerService powerService;
    private final CacheManager cacheManager;

    // 基础电力消耗
    private final double basePowerConsumption;
    // 带宽电力消耗系数（每 100 带宽增加的电力）
    private final double bandwidthPowerFactor;

    private BukkitTask task;

    /**
     * The consumption factors are read once here, with defaults 0.1 and 0.01, while the interval
     * is read in start, so changed factors apply only to a new instance.
     */
    public FiberPowerConsumptionTask(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        this.powerService = plugin.getPowerService();
        this.cacheManager = plugin.getCacheManager();

        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.basePowerConsumption = config.getDouble("systems.fiber.base_power_consumption", 0.1);
        this.bandwidthPowerFactor = config.getDouble("systems.fiber.bandwidth_power_factor", 0.01);
    }

    /**
     * Delay and period both equal the configured interval, 20 ticks by default, so the first
     * charge comes one interval after start.
     */
    public void start() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        long interval = config.getLong("systems.fiber.power_consumption_interval", 20L);
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, interval, interval);
        plugin.getLogger().info("Fiber switch power consumption task started");
    }

    /**
     * Does nothing if the task was never started or is already stopped.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
            plugin.getLogger().info("Fiber switch power consumption task stopped");
        }
    }

    @Override
    public void run() {
        // 从缓存读取光交换机，不访问 PDC
        Set<String> fiberDeviceIds = cacheManager.getDevicesByType("fiber");

        for (String deviceId : fiberDeviceIds) {
            processDevice(deviceId);
        }
    }

    private void processDevice(String deviceId) {
        // 从缓存获取位置
        Location location = cacheManager.getDeviceLocation(deviceId);
        if (location == null || location.getWorld() == null) {
            return;
        }

        // 检查区块是否已加载
        if (!location.isChunkLoaded()) {
            // Devices in unloaded chunks are neither charged nor updated, so their powered state
            // keeps its last value.
            return;
        }

        // 验证方块类型
        Block block = location.getBlock();
        if (!fiberNetwork.isFiberSwitch(block)) {
            // 方块已不存在，清理缓存
            cacheManager.removeDeviceData(deviceId);
            return;
        }

        // 计算电力消耗
        double bandwidth = fiberNetwork.loadNodeBandwidthFromPDC(block);
        // Example: a bandwidth of 500 with the default factors needs 0.1 + (500 / 100) × 0.01 =
        // 0.15 per run.
        double powerNeeded = basePowerConsumption + (bandwidth / 100.0) * bandwidthPowerFactor;

        // 消耗电力并更新状态
        boolean hasPower = powerService.consumePower(deviceId, powerNeeded);
        // A failed charge marks the node unpowered; the outcome is written on every run, so
        // restored power marks it powered again on the next run.
        fiberNetwork.setNodePowered(deviceId, hasPower);
    }
}
