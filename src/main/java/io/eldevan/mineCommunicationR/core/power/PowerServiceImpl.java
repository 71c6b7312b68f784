/*
 * Answers power questions about devices by turning a device ID into a location through the
 * plugin's cache manager, then asking the power manager for the first station whose redstone path
 * reaches that location. Transmission loss comes from the path length, through the power network,
 * and scales what a device must draw. Station lookups and path-length lookups each run their own
 * wire search per station, so every query walks the network again.
 */
package io.eldevan.mineCommunicationR.core.power;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Implementation of PowerService.
 */
public class PowerServiceImpl implements PowerService {

    private final MineCommunicationR plugin;
    private final PowerManager powerManager;

    public PowerServiceImpl(MineCommunicationR plugin, PowerManager powerManager) {
        this.plugin = plugin;
        this.powerManager = powerManager;
    }

    @Override
    public boolean hasPower(String deviceId) {
        Location location = getDeviceLocation(deviceId);
        if (location == null) return false;
        return hasPower(location);
    }

    @Override
    public boolean hasPower(Location location) {
        // Only a positive stored amount is checked here; transmission loss is ignored, so any
        // reachable station with stored power above zero counts as powered.
        PowerStation station = powerManager.findConnectedStation(location);
        if (station == null) return false;

        // Check if station has any power
        return station.getStoredPower() > 0;
    }

    @Override
    public boolean consumePower(String deviceId, double powerAmount) {
        Location location = getDeviceLocation(deviceId);
        if (location == null) return false;

        PowerStation station = powerManager.findConnectedStation(location);
        if (station == null) return false;

        // Calculate loss
        int pathLength = powerManager.getPathLength(location);
        // The raw draw is the requested amount divided by what survives the loss. For example, 10
        // units over a 20-block path at 0.005 per block gives a loss of 0.1 and a draw of about
        // 11.11. A loss of 1.0 makes the draw Infinity for any positive amount, so the check below
        // refuses it.
        double loss = powerManager.getPowerNetwork().calculateTransmissionLoss(pathLength);

        // Adjust amount for loss (need more raw power to get effective amount)
        double actualAmount = powerAmount / (1.0 - loss);

        if (station.getStoredPower() < actualAmount) {
            return false;
        }

        station.extractPower(actualAmount);
        return true;
    }

    @Override
    public PowerInfo getPowerInfo(String deviceId) {
        Location location = getDeviceLocation(deviceId);
        if (location == null) return PowerInfo.notConnected();
        return getPowerInfo(location);
    }

    @Override
    public PowerInfo getPowerInfo(Location location) {
        PowerStation station = powerManager.findConnectedStation(location);
        if (station == null) {
            return PowerInfo.notConnected();
        }

        int pathLength = powerManager.getPathLength(location);
        double loss = powerManager.getPowerNetwork().calculateTransmissionLoss(pathLength);

        // The consumption rate is left at zero because it belongs to each device, not to the
        // station.
        return new PowerInfo(
                station.getStationId(),
                station.getType().getId(),
                station.getType().getDisplayName(),
                station.getStoredPower(),
                station.getMaxStorage(),
                station.getGenerationRate(),
                0, // consumption rate is per-device
                loss,
                true,
                pathLength
        );
    }

    @Override
    public Block getConnectedPowerStation(String deviceId) {
        Location location = getDeviceLocation(deviceId);
        if (location == null) return null;

        PowerStation station = powerManager.findConnectedStation(location);
        return station != null ? station.getBlock() : null;
    }

    @Override
    public double calculateTransmissionLoss(String stationId, String deviceId) {
        PowerStation station = powerManager.getStation(stationId);
        // A loss of 1.0 means nothing arrives, and it is also the answer for unknown IDs.
        if (station == null) return 1.0;

        Location deviceLocation = getDeviceLocation(deviceId);
        if (deviceLocation == null) return 1.0;

        // An unreachable device gives -1, which the loss calculation maps to a full loss of 1.0.
        int pathLength = powerManager.getPowerNetwork().findPathLength(
                station.getLocation(), deviceLocation);

        return powerManager.getPowerNetwork().calculateTransmissionLoss(pathLength);
    }

    /**
     * Gets the location of a device by its ID.
     */
    private Location getDeviceLocation(String deviceId) {
        // A null result here makes every public method report the device as not connected.
        return plugin.getCacheManager().getDeviceLocation(deviceId);
    }
}
