/*
 * Models a daylight-detector power station that generates power only in a desert biome during
 * daytime. Its output is the configured base rate scaled by a weather factor and by how close the
 * world time is to noon. It uses no resources. Two status methods map the same weather and time
 * checks onto display strings.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class SolarPowerStation extends PowerStation {

    public SolarPowerStation(MineCommunicationR plugin, String stationId, Location location) {
        super(plugin, stationId, location);
    }

    @Override
    public PowerStationType getType() {
        return PowerStationType.SOLAR;
    }

    @Override
    protected double getDefaultMaxStorage() {
        return plugin.getConfigManager().getConfig().getDouble("power.stations.solar.max_storage", 500.0);
    }

    @Override
    public boolean canGenerate() {
        Block block = getBlock();
        if (block == null || block.getType() != Material.DAYLIGHT_DETECTOR) {
            return false;
        }
        
        Biome biome = block.getBiome();
        if (!isDesertBiome(biome)) {
            return false;
        }
        
        World world = block.getWorld();
        long time = world.getTime();
        // World time runs from 0 to 23999. Generation is allowed below 12300 or above 23850, which
        // matches the window in which getTimeMultiplier is non-zero.
        return time < 12300 || time > 23850;
    }

    @Override
    public double calculateGenerationRate() {
        Block block = getBlock();
        double baseRate = plugin.getConfigManager().getConfig().getDouble("power.stations.solar.generation_rate", 3.0);
        
        World world = block.getWorld();
        double weatherMultiplier = getWeatherMultiplier(world);
        // With clear weather (multiplier 1.0) at time 6000 (multiplier 1.0), the output is the
        // full base rate.
        double timeMultiplier = getTimeMultiplier(world.getTime());
        
        return baseRate * weatherMultiplier * timeMultiplier;
    }

    @Override
    public void consumeResources() {
    }

    private boolean isDesertBiome(Biome biome) {
        return biome == Biome.DESERT;
    }

    private double getWeatherMultiplier(World world) {
        // Thunder is checked first because a thundering world also reports a storm.
        if (world.isThundering()) {
            return plugin.getConfigManager().getConfig().getDouble("power.stations.solar.weather_multiplier_thunder", 0.1);
        } else if (world.hasStorm()) {
            return plugin.getConfigManager().getConfig().getDouble("power.stations.solar.weather_multiplier_rain", 0.3);
        } else {
            return plugin.getConfigManager().getConfig().getDouble("power.stations.solar.weather_multiplier_clear", 1.0);
        }
    }

    private double getTimeMultiplier(long time) {
        if (time >= 12300 && time <= 23850) {
            return 0.0;
        }
        
        long distanceFromNoon;
        if (time <= 6000) {
            // Time 0 is 6000 ticks before noon.
            distanceFromNoon = 6000 - time;
        } else if (time <= 12300) {
            distanceFromNoon = time - 6000;
        } else {
            // Covers the window 23851..23999, which wraps to the following day. For example, time
            // 23900 gives 100 + 6000 = 6100.
            distanceFromNoon = (24000 - time) + 6000;
        }
        
        // Output falls linearly with distance from noon. At time 6000 the multiplier is 1.0. At
        // time 0 the distance is 6000, giving 1 − 0.238 ≈ 0.762. The largest reachable distance is
        // 6299 at time 12299, so the multiplier stays between about 0.75 and 1.0.
        return 1.0 - (distanceFromNoon / 12600.0) * 0.5;
    }

    public String getWeatherStatus() {
        Block block = getBlock();
        World world = block.getWorld();
        if (world.isThundering()) {
            return "雷暴";
        } else if (world.hasStorm()) {
            return "下雨";
        } else {
            return "晴朗";
        }
    }

    public String getTimeStatus() {
        Block block = getBlock();
        World world = block.getWorld();
        long time = world.getTime();
        
        // Times 9000..12299 and 23851..23999 both fall through to the final branch.
        if (time >= 12300 && time <= 23850) {
            return "夜间";
        } else if (time >= 0 && time < 3000) {
            return "清晨";
        } else if (time >= 3000 && time < 9000) {
            return "白天";
        } else {
            return "傍晚";
        }
    }
}
