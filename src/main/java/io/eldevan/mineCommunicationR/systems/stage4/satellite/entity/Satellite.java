package io.eldevan.mineCommunicationR.systems.stage4.satellite.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Satellite data class - represents a satellite in orbit.
 * Pure data class with no Bukkit Entity dependencies.
 */
public class Satellite {

    // Core attributes
    private final UUID satelliteId;
    private final UUID ownerId;
    private final String orbitPathId;
    private final long launchTime;

    // State attributes
    private double fuel;
    private double maxFuel;
    private SatelliteStatus status;
    private Location currentPosition;
    /**
     * The setter keeps this in [0, 1).
     */
    private double orbitProgress; // 0.0 to 1.0
    private String carrierId; // ID of the satellite carrier (network operator), if any
    private String worldName;

    // Runtime flags
    private boolean geostationary; // Float in place instead of orbiting

    // Orbit type (not serialized)
    private transient OrbitType cachedOrbitType;

    /**
     * Creates a new satellite.
     *
     * @param satelliteId Unique identifier
     * @param ownerId Owner UUID
     * @param orbitPathId Associated orbit path ID
     * @param worldName World name
     * @param orbitType Orbit type
     */
    public Satellite(UUID satelliteId, UUID ownerId, String orbitPathId, String worldName, OrbitType orbitType) {
        this.satelliteId = satelliteId;
        this.ownerId = ownerId;
        this.orbitPathId = orbitPathId;
        this.worldName = worldName;
        this.cachedOrbitType = orbitType;
        this.launchTime = System.currentTimeMillis();
        // maxFuel is read from the orbit type once, here. Later config changes do not reach
        // existing satellites unless setMaxFuel is called. orbitType must not be null.
        this.maxFuel = orbitType.getMaxFuel();
        this.fuel = maxFuel;
        this.status = SatelliteStatus.LAUNCHING;
        this.orbitProgress = 0.0;
        // Fixed at construction. setCachedOrbitType does not update it.
        this.geostationary = orbitType == OrbitType.GEO;
    }

    // Getters

    public UUID getSatelliteId() {
        return satelliteId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public OrbitType getOrbitType() {
        return cachedOrbitType;
    }

    /**
     * Sets the cached orbit type.
     */
    public void setCachedOrbitType(OrbitType orbitType) {
        // The field is transient, so callers set the type again through here after a satellite is
        // rebuilt.
        this.cachedOrbitType = orbitType;
    }

    public String getOrbitPathId() {
        return orbitPathId;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public double getFuel() {
        return fuel;
    }

    public double getMaxFuel() {
        return maxFuel;
    }

    public SatelliteStatus getStatus() {
        return status;
    }

    public Location getCurrentPosition() {
        return currentPosition;
    }

    public double getOrbitProgress() {
        return orbitProgress;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getWorldName() {
        return worldName;
    }

    // Setters

    public void setFuel(double fuel) {
        // Clamped into [0, maxFuel]. With maxFuel 1000, setFuel(1200) stores 1000 and setFuel(-5)
        // stores 0.
        this.fuel = Math.max(0, Math.min(fuel, maxFuel));
    }

    public void setMaxFuel(double maxFuel) {
        // The current fuel is not clamped or rescaled here, so it keeps its value until the next
        // setFuel.
        this.maxFuel = maxFuel;
    }

    public void setStatus(SatelliteStatus status) {
        this.status = status;
    }

    public void setCurrentPosition(Location currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setOrbitProgress(double orbitProgress) {
        // Java's % keeps the sign of the dividend, so the negative branch wraps: -0.25 becomes
        // 0.75, 1.25 becomes 0.25 and 1.0 becomes 0.0.
        this.orbitProgress = orbitProgress % 1.0;
        if (this.orbitProgress < 0) this.orbitProgress += 1.0;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public boolean isGeostationary() {
        return geostationary;
    }

    /**
     * Consumes fuel.
     *
     * @param amount Amount of fuel to consume
     * @return True if sufficient fuel was available
     */
    public boolean consumeFuel(double amount) {
        // All or nothing: when fuel is short, nothing is consumed and false is returned.
        if (this.fuel >= amount) {
            this.fuel -= amount;
            return true;
        }
        return false;
    }

    /**
     * Adds fuel (refueling).
     *
     * @param amount Amount of fuel to add
     * @return Actual amount added (may be less if exceeding max)
     */
    public double refuel(double amount) {
        double space = maxFuel - fuel;
        // Only the free space is filled. With fuel 900 of 1000, refuel(250) adds 100 and returns
        // 100.
        double actual = Math.min(amount, space);
        this.fuel += actual;
        return actual;
    }

    /**
     * Gets fuel percentage (0-100).
     */
    public double getFuelPercentage() {
        // The guard returns 0 instead of dividing by a zero maxFuel.
        return maxFuel > 0 ? (fuel / maxFuel) * 100 : 0;
    }

    /**
     * Checks if satellite is operational (active or low on fuel).
     */
    public boolean isOperational() {
        // LAUNCHING and CRASHED satellites are not operational.
        return status == SatelliteStatus.ACTIVE || status == SatelliteStatus.LOW_FUEL;
    }

    /**
     * Checks if satellite is within service range of a location.
     * Uses horizontal distance (ignoring Y axis).
     *
     * @param location Location to check
     * @return True if within service radius
     */
    public boolean isInServiceRange(Location location) {
        if (currentPosition == null || location == null || cachedOrbitType == null) {
            return false;
        }
        // Locations in different worlds are never in range.
        if (!currentPosition.getWorld().equals(location.getWorld())) {
            return false;
        }
        // Y is ignored, so the satellite's altitude does not reduce coverage. The radius is read
        // on each call and so follows the current config.
        double horizontalDistance = Math.sqrt(
            Math.pow(currentPosition.getX() - location.getX(), 2) +
            Math.pow(currentPosition.getZ() - location.getZ(), 2)
        );
        return horizontalDistance <= cachedOrbitType.getServiceRadius();
    }
}
