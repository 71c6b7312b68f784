/*
 * Models a smoker power station that generates power while a column of water stands directly on
 * top of it. The height of that column decides whether the station can run and also scales its
 * output. No resources are used up.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

public class HydroPowerStation extends PowerStation {

    private final int minWaterHeight;

    public HydroPowerStation(MineCommunicationR plugin, String stationId, Location location) {
        super(plugin, stationId, location);
        // The minimum column height needed to generate, read once when the station is built.
        this.minWaterHeight = plugin.getConfigManager().getConfig().getInt("power.stations.hydro.min_water_height", 3);
    }

    @Override
    public PowerStationType getType() {
        return PowerStationType.HYDRO;
    }

    @Override
    protected double getDefaultMaxStorage() {
        return plugin.getConfigManager().getConfig().getDouble("power.stations.hydro.max_storage", 800.0);
    }

    @Override
    public boolean canGenerate() {
        Block block = getBlock();
        if (block == null || block.getType() != Material.SMOKER) {
            return false;
        }
        // The column is measured again here and again in calculateGenerationRate, so a change to
        // the water between the two calls is seen by both.
        return calculateWaterHeight() >= minWaterHeight;
    }

    @Override
    public double calculateGenerationRate() {
        int waterHeight = calculateWaterHeight();
        double baseRate = plugin.getConfigManager().getConfig().getDouble("power.stations.hydro.generation_rate", 6.0);
        // Each block of water above the minimum adds 0.2, with no cap. With a minimum of 3 and a
        // column of 5, the multiplier is 1.4 and the default rate 6.0 becomes 8.4.
        double multiplier = 1.0 + (waterHeight - minWaterHeight) * 0.2;
        return baseRate * multiplier;
    }

    @Override
    public void consumeResources() {
    }

    public int calculateWaterHeight() {
        Block centerBlock = getBlock();
        int height = 0;
        // Counting starts one block above the station and stops at the first block that is not
        // water. A gap therefore cuts the column short.
        Block current = centerBlock.getRelative(0, 1, 0);
        while (current.getType() == Material.WATER) {
            height++;
            current = current.getRelative(0, 1, 0);
        }
        return height;
    }

    public int getMinWaterHeight() {
        return minWaterHeight;
    }
}
