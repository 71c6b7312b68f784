/*
 * Decides whether a base station can backhaul through a nearby ground station and the satellites
 * over it, using three settings read once in the constructor. A station qualifies only if it is
 * the nearest one, lies within the configured distance and has a fiber connection;
 * canUseHybridBackhaul also needs at least one serviceable satellite over that station. The
 * carrier-aware check adds an ownership, sharing-link and roaming test on top, and until
 * setSatelliteCarrierManager is called every carrier pair passes it. The delay estimate is
 * separate and depends only on distance and the configured multiplier.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.backhaul;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrier;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

public class HybridBackhaulManager {

    private final MineCommunicationR plugin;
    private final FiberNetwork fiberNetwork;
    private final GroundStationManager groundStationManager;
    private final OrbitManager orbitManager;
    /**
     * Not final because it is injected after construction; while it is null,
     * checkCarrierCompatibility accepts every pair.
     */
    private SatelliteCarrierManager satelliteCarrierManager;

    private final boolean hybridBackhaulEnabled;
    /**
     * Compared against Location.distance, so it is in world blocks; the default is 50.0.
     */
    private final double maxBaseStationToGroundStationDistance;
    /**
     * Scales the distance-based delay; the default of 1.5 makes hybrid routes half again as slow.
     */
    private final double additionalDelayMultiplier;

    public HybridBackhaulManager(MineCommunicationR plugin, GroundStationManager groundStationManager, OrbitManager orbitManager) {
        this.plugin = plugin;
        this.fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        this.groundStationManager = groundStationManager;
        this.orbitManager = orbitManager;

        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.hybridBackhaulEnabled = config.getBoolean("systems.satellite.hybrid_backhaul.enabled", true);
        this.maxBaseStationToGroundStationDistance = config.getDouble("systems.satellite.hybrid_backhaul.max_base_station_to_ground_station_distance", 50.0);
        this.additionalDelayMultiplier = config.getDouble("systems.satellite.hybrid_backhaul.additional_delay_multiplier", 1.5);
    }

    public void setSatelliteCarrierManager(SatelliteCarrierManager manager) {
        this.satelliteCarrierManager = manager;
    }

    public boolean isHybridBackhaulEnabled() {
        return hybridBackhaulEnabled;
    }

    public boolean canUseHybridBackhaul(Location baseStationLocation) {
        if (!hybridBackhaulEnabled) {
            return false;
        }

        // Only the nearest station is considered, so if it is too far or lacks fiber, no farther
        // station is tried.
        GroundStation nearestStation = groundStationManager.findNearestStation(baseStationLocation);
        if (nearestStation == null) {
            return false;
        }

        // Bukkit's Location.distance throws IllegalArgumentException when the two locations are in
        // different worlds.
        double distance = baseStationLocation.distance(nearestStation.getLocation());
        if (distance > maxBaseStationToGroundStationDistance) {
            return false;
        }

        if (!nearestStation.hasFiberConnection()) {
            return false;
        }

        // Satellite coverage is checked at the ground station's position, not at the base
        // station's.
        List<Satellite> satellites = orbitManager.findServiceableSatellites(nearestStation.getLocation());
        return !satellites.isEmpty();
    }

    public long calculateHybridDelay(Location from, Location to) {
        double distance = from.distance(to);
        // Dividing by 20 and multiplying by 20 leaves the distance itself, and the cast truncates
        // it. For example, 33.7 blocks gives 33, then 33 * 1.5 = 49.5, which truncates to 49.
        long baseDelay = (long) (distance / 20.0 * 20.0);
        return (long) (baseDelay * additionalDelayMultiplier);
    }

    /**
     * Applies the same enabled, distance and fiber checks as canUseHybridBackhaul but skips the
     * satellite check, and returns the station instead of a flag (or null).
     */
    public GroundStation findBackhaulGroundStation(Location baseStationLocation) {
        if (!hybridBackhaulEnabled) {
            return null;
        }

        GroundStation nearest = groundStationManager.findNearestStation(baseStationLocation);
        if (nearest == null) {
            return null;
        }

        double distance = baseStationLocation.distance(nearest.getLocation());
        if (distance > maxBaseStationToGroundStationDistance) {
            return null;
        }

        if (!nearest.hasFiberConnection()) {
            return null;
        }

        return nearest;
    }

    public boolean canUseHybridBackhaulWithCarrier(Location baseStationLocation, String baseStationCarrierId, CarrierManager carrierManager) {
        if (!canUseHybridBackhaul(baseStationLocation)) {
            return false;
        }

        // Repeats the nearest-station lookup that canUseHybridBackhaul already did, to get the
        // station object whose carrier id is needed.
        GroundStation groundStation = findBackhaulGroundStation(baseStationLocation);
        if (groundStation == null) {
            return false;
        }

        // The ground station's carrier id is resolved against the satellite carrier manager, not
        // the base-station one.
        String satelliteCarrierId = groundStation.getCarrierId();
        return checkCarrierCompatibility(baseStationCarrierId, satelliteCarrierId, carrierManager);
    }

    // Missing ids, managers or carriers are treated as compatible
    private boolean checkCarrierCompatibility(String baseStationCarrierId, String satelliteCarrierId, CarrierManager carrierManager) {
        if (baseStationCarrierId == null || satelliteCarrierId == null) {
            return true;
        }

        if (satelliteCarrierManager == null || carrierManager == null) {
            return true;
        }

        Carrier baseCarrier = carrierManager.getCarrier(baseStationCarrierId);
        if (baseCarrier == null) {
            return true;
        }

        SatelliteCarrier satCarrier = satelliteCarrierManager.getCarrier(satelliteCarrierId);
        if (satCarrier == null) {
            return true;
        }

        // Acceptance is tried in order: same owner, then a sharing link that names exactly this
        // base-station carrier, then the roaming-partner list. For example, with different owners,
        // sharing on and a linked id equal to baseStationCarrierId, the check passes at the second
        // test.
        if (baseCarrier.getOwner().equals(satCarrier.getOwner())) {
            return true;
        }

        if (satCarrier.isSharingEnabled() && baseStationCarrierId.equals(satCarrier.getLinkedBaseStationCarrierId())) {
            return true;
        }

        if (satCarrier.isRoamingPartner(baseStationCarrierId)) {
            return true;
        }

        return false;
    }

    public GroundStationManager getGroundStationManager() {
        return groundStationManager;
    }

    public OrbitManager getOrbitManager() {
        return orbitManager;
    }
}
