/*
 * Models a brewing-stand power station that generates power only while it has enough still lava
 * source blocks nearby and some coolant left. Each water bucket adds coolant to a buffer. Each
 * generating tick drains the buffer by a fixed rate. The lava count is computed by scanning a cube
 * around the block, and the count also scales the output. Both checks run inside the base class
 * tick, which calls canGenerate and then calculateGenerationRate, so the cube is scanned twice per
 * generating tick.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.configuration.file.FileConfiguration;

public class GeothermalPowerStation extends PowerStation {

    private final int lavaCheckRadius;
    private final int minLavaBlocks;
    private final double coolantConsumptionRate;
    private final double bucketCoolantValue;
    /**
     * Coolant left, in config units. It starts at 0, so a new station cannot generate until
     * addCoolant or setCoolantBuffer raises it.
     */
    private double coolantBuffer;

    public GeothermalPowerStation(MineCommunicationR plugin, String stationId, Location location) {
        super(plugin, stationId, location);
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.lavaCheckRadius = config.getInt("power.stations.geothermal.lava_check_radius", 3);
        this.minLavaBlocks = config.getInt("power.stations.geothermal.min_lava_blocks", 5);
        this.coolantConsumptionRate = config.getDouble("power.stations.geothermal.coolant_consumption_rate", 0.3);
        this.bucketCoolantValue = config.getDouble("power.stations.geothermal.bucket_coolant_value", 200.0);
        this.coolantBuffer = 0.0;
    }

    @Override
    public PowerStationType getType() {
        return PowerStationType.GEOTHERMAL;
    }

    @Override
    protected double getDefaultMaxStorage() {
        return plugin.getConfigManager().getConfig().getDouble("power.stations.geothermal.max_storage", 800.0);
    }

    @Override
    public boolean canGenerate() {
        Block block = getBlock();
        if (block == null || block.getType() != Material.BREWING_STAND) {
            return false;
        }
        // The coolant check needs a strictly positive buffer. With the defaults, one bucket (200)
        // drained at 0.3 per tick allows about 667 generating ticks.
        return countLavaBlocks() >= minLavaBlocks && coolantBuffer > 0;
    }

    @Override
    public double calculateGenerationRate() {
        int lavaCount = countLavaBlocks();
        double baseRate = plugin.getConfigManager().getConfig().getDouble("power.stations.geothermal.generation_rate", 6.0);
        // The multiplier rises by 0.05 for each lava block above the minimum and is capped at 1.5.
        // With the default minimum of 5, a count of 10 gives 1.25 and any count of 15 or more
        // gives 1.5. Because canGenerate requires the minimum, the multiplier is at least 1.0
        // inside tick.
        double multiplier = Math.min(1.5, 1.0 + (lavaCount - minLavaBlocks) * 0.05);
        return baseRate * multiplier;
    }

    @Override
    public void consumeResources() {
        // The buffer is clamped at 0 so the next canGenerate check fails cleanly instead of seeing
        // a negative buffer.
        coolantBuffer -= coolantConsumptionRate;
        if (coolantBuffer < 0) {
            coolantBuffer = 0;
        }
    }

    /**
     * Scans every offset in a cube of side 2*radius+1 around the station. With the default radius
     * 3 that is 7^3 − 1 = 342 blocks. The block is not null-checked here, so callers rely on the
     * location resolving to a block.
     */
    public int countLavaBlocks() {
        Block centerBlock = getBlock();
        int count = 0;
        Location center = centerBlock.getLocation();
        
        for (int x = -lavaCheckRadius; x <= lavaCheckRadius; x++) {
            for (int y = -lavaCheckRadius; y <= lavaCheckRadius; y++) {
                for (int z = -lavaCheckRadius; z <= lavaCheckRadius; z++) {
                    // Skips the station's own position.
                    if (x == 0 && y == 0 && z == 0) continue; 
                    
                    Block block = center.clone().add(x, y, z).getBlock();
                    if (block.getType() == Material.LAVA) {
                        if (block.getBlockData() instanceof Levelled) {
                            Levelled levelled = (Levelled) block.getBlockData();
                            // Level 0 is a lava source block, so flowing lava is not counted.
                            if (levelled.getLevel() == 0) { 
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    public int getLavaCheckRadius() {
        return lavaCheckRadius;
    }

    public int getMinLavaBlocks() {
        return minLavaBlocks;
    }

    /**
     * Adds one bucket's worth with no upper limit and always reports success.
     */
    public boolean addCoolant() {
        coolantBuffer += bucketCoolantValue;
        return true;
    }

    public static boolean isCoolant(Material material) {
        return material == Material.WATER_BUCKET;
    }

    public double getCoolantBuffer() {
        return coolantBuffer;
    }

    public void setCoolantBuffer(double coolantBuffer) {
        this.coolantBuffer = coolantBuffer;
    }
}
