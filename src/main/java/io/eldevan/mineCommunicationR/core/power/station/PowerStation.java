/*
 * Base for all power stations. It holds the stored energy, the capacity and the last generation
 * rate. Subclasses decide whether the station can run, how much it produces per tick, and what it
 * uses up. tick ties these steps together, and extractPower lets consumers draw from the store.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Location;
import org.bukkit.block.Block;

public abstract class PowerStation {

    protected final MineCommunicationR plugin;
    protected final String stationId;
    protected final Location location;
    protected double storedPower;
    protected double maxStorage;
    /**
     * The rate from the most recent tick. It is 0 whenever the station could not generate.
     */
    protected double generationRate;

    public PowerStation(MineCommunicationR plugin, String stationId, Location location) {
        this.plugin = plugin;
        this.stationId = stationId;
        this.location = location;
        this.storedPower = 0.0;
        // This runs before the subclass constructor body. Overrides of getDefaultMaxStorage can
        // rely on plugin, which is assigned above, but not on their own fields.
        this.maxStorage = getDefaultMaxStorage();
        this.generationRate = 0.0;
    }

    public abstract PowerStationType getType();

    protected abstract double getDefaultMaxStorage();

    public abstract boolean canGenerate();

    public abstract double calculateGenerationRate();

    public abstract void consumeResources();

    public Block getBlock() {
        return location.getBlock();
    }

    /**
     * The order is fixed: the rate is computed while resources are still present, then resources
     * are consumed. A station with any fuel left therefore gets one full tick out of it.
     */
    public void tick() {
        if (canGenerate()) {
            generationRate = calculateGenerationRate();
            // The store is capped at maxStorage. Generation beyond the cap is lost, but resources
            // are still consumed.
            storedPower = Math.min(maxStorage, storedPower + generationRate);
            consumeResources();
        } else {
            generationRate = 0.0;
        }
    }

    public double extractPower(double amount) {
        // Returns less than requested when the store is short. For example, requesting 50 with 30
        // stored returns 30 and leaves 0.
        double extracted = Math.min(amount, storedPower);
        storedPower -= extracted;
        return extracted;
    }

    public boolean hasEnoughPower(double amount) {
        return storedPower >= amount;
    }

    public String getStationId() {
        return stationId;
    }

    public Location getLocation() {
        return location;
    }

    public double getStoredPower() {
        return storedPower;
    }

    public void setStoredPower(double storedPower) {
        // Clamped into the range 0..maxStorage, for example when restoring saved values.
        this.storedPower = Math.min(maxStorage, Math.max(0, storedPower));
    }

    public double getMaxStorage() {
        return maxStorage;
    }

    public void setMaxStorage(double maxStorage) {
        // The stored power is not re-clamped, so it can stay above a lowered capacity until the
        // next extraction.
        this.maxStorage = maxStorage;
    }

    public double getGenerationRate() {
        return generationRate;
    }

    public double getStoragePercentage() {
        // Guards against a zero or negative capacity, returning 0% instead of dividing by it.
        return maxStorage > 0 ? (storedPower / maxStorage) * 100.0 : 0.0;
    }
}
