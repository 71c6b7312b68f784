/*
 * Models a solar activity level that rises and falls with the full time of the world named
 * "world", and turns it into satellite signal effects. Settings are read once from the plugin
 * config at construction, so later config changes need a new instance. The level sets a quality
 * factor for each orbit type. When the level exceeds the storm threshold, the delay and
 * attenuation getters switch to their storm values. When disabled, each effect method returns its
 * neutral value.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.solar;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class SolarActivityManager {
    private final MineCommunicationR plugin;
    private final boolean enabled;
    private final long cycleTicks;         // 周期(tick)
    private final double stormThreshold;   // 暴风阈值
    private final double stormDelayMultiplier;
    private final double stormAttenuationBonus;

    public SolarActivityManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfigManager().getConfig();

        this.enabled = config.getBoolean("systems.satellite.solar_activity.enabled", true);
        this.cycleTicks = config.getLong("systems.satellite.solar_activity.cycle_ticks", 24000);
        this.stormThreshold = config.getDouble("systems.satellite.solar_activity.storm_threshold", 0.9);
        this.stormDelayMultiplier = config.getDouble("systems.satellite.solar_activity.storm_delay_multiplier", 1.5);
        this.stormAttenuationBonus = config.getDouble("systems.satellite.solar_activity.storm_attenuation_bonus", 0.3);
    }

    /**
     * 获取当前太阳活动水平 (0.0 ~ 1.0)
     */
    public double getCurrentActivityLevel() {
        if (!enabled) return 0.0;

        World world = Bukkit.getWorld("world");
        // If no world has that name, activity is zero, so there is no storm either.
        if (world == null) return 0.0;

        long worldTime = world.getFullTime();
        // Maps one sine period over cycleTicks to 0..1: with 24000 ticks, full time 0 gives 0.5,
        // 6000 gives (1+1)/2 = 1.0 and 18000 gives 0.0.
        return (Math.sin((double) worldTime / cycleTicks * 2 * Math.PI) + 1) / 2;
    }

    /**
     * 计算信号质量因子
     */
    public double calculateSignalQualityFactor(OrbitType orbitType) {
        if (!enabled) return 1.0;

        double activity = getCurrentActivityLevel();
        double sensitivity = orbitType.getSolarSensitivity();

        // Example: activity 0.8 with sensitivity 0.5 gives 1 - 0.4 = 0.6.
        return 1.0 - (activity * sensitivity);
    }

    public boolean isSolarStorm() {
        // Must be strictly above the threshold. The default 0.9 needs the sine above 0.8, which
        // holds for about a fifth of each cycle.
        return enabled && getCurrentActivityLevel() > stormThreshold;
    }

    public double getDelayMultiplier() {
        return isSolarStorm() ? stormDelayMultiplier : 1.0;
    }

    public double getAdditionalAttenuation() {
        return isSolarStorm() ? stormAttenuationBonus : 0.0;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
