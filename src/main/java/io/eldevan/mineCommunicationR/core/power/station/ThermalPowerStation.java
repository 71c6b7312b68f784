/*
 * Models a furnace power station that burns coal-type fuel into an internal buffer. addFuel
 * converts items into buffer units, and each generating tick spends a fixed amount. The station
 * runs at a flat configured rate for as long as the buffer stays positive.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;

public class ThermalPowerStation extends PowerStation {

    private final double fuelConsumptionRate;
    private final double coalPowerValue;
    /**
     * Fuel left, in buffer units. It starts at 0 and has no upper limit.
     */
    private double fuelBuffer;

    public ThermalPowerStation(MineCommunicationR plugin, String stationId, Location location) {
        super(plugin, stationId, location);
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.fuelConsumptionRate = config.getDouble("power.stations.thermal.fuel_consumption_rate", 1.0);
        this.coalPowerValue = config.getDouble("power.stations.thermal.coal_power_value", 80.0);
        this.fuelBuffer = 0.0;
    }

    @Override
    public PowerStationType getType() {
        return PowerStationType.THERMAL;
    }

    @Override
    protected double getDefaultMaxStorage() {
        return plugin.getConfigManager().getConfig().getDouble("power.stations.thermal.max_storage", 1000.0);
    }

    @Override
    public boolean canGenerate() {
        Block block = getBlock();
        if (block == null || block.getType() != Material.FURNACE) {
            return false;
        }
        // With the defaults, one coal adds 80 units and each tick spends 1.0, so one coal gives 80
        // ticks at 10 power each. The store's capacity still caps the total.
        return fuelBuffer > 0;
    }

    @Override
    public double calculateGenerationRate() {
        return plugin.getConfigManager().getConfig().getDouble("power.stations.thermal.generation_rate", 10.0);
    }

    @Override
    public void consumeResources() {
        // Clamped at 0, so a fractional remainder ends the run on the next check.
        fuelBuffer -= fuelConsumptionRate;
        if (fuelBuffer < 0) {
            fuelBuffer = 0;
        }
    }

    /**
     * Returns the number of items accepted: all of them, or 0 for a material that has no fuel
     * value. For example, 3 coal blocks add 3 × 800 = 2400 units.
     */
    public int addFuel(Material material, int amount) {
        double fuelValue = getFuelValue(material);
        if (fuelValue <= 0) {
            return 0; 
        }
        fuelBuffer += fuelValue * amount;
        return amount;
    }

    /**
     * Lists the same three materials that getFuelValue prices above zero.
     */
    public static boolean isFuel(Material material) {
        return material == Material.COAL || 
               material == Material.CHARCOAL || 
               material == Material.COAL_BLOCK;
    }

    private double getFuelValue(Material material) {
        return switch (material) {
            case COAL -> coalPowerValue;
            case CHARCOAL -> coalPowerValue; 
            // A coal block is worth ten coal, the same ratio as crafting one.
            case COAL_BLOCK -> coalPowerValue * 10; 
            default -> 0.0;
        };
    }

    public double getFuelBuffer() {
        return fuelBuffer;
    }

    /**
     * Not clamped, unlike setStoredPower. A negative value simply stops generation.
     */
    public void setFuelBuffer(double fuelBuffer) {
        this.fuelBuffer = fuelBuffer;
    }
}
