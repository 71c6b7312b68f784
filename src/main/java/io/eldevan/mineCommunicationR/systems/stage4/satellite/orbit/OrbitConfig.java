/*
 * Loads satellite parameters from the plugin configuration once, at construction. For each orbit
 * type it reads six values under systems.satellite.orbits.<key>, falling back value by value to
 * built-in defaults. It also reads three shared delay values. The results are kept in an enum map
 * and three final fields that the getters read without further parsing.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit;

import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 轨道系统配置管理
 */
public class OrbitConfig {

    /**
     * Filled for LEO, MEO and GEO in the constructor; the switch in getDefaultParams being
     * exhaustive means these are all OrbitType constants, so getters always find an entry.
     */
    private final Map<OrbitType, OrbitParams> orbitParams = new EnumMap<>(OrbitType.class);

    private final int relayDelayPerHop;
    private final int uplinkDelay;
    private final int downlinkDelay;

    public OrbitConfig(FileConfiguration config) {
        // 加载 LEO 参数
        loadOrbitParams(config, OrbitType.LEO, "leo");

        // 加载 MEO 参数
        loadOrbitParams(config, OrbitType.MEO, "meo");

        // 加载 GEO 参数
        loadOrbitParams(config, OrbitType.GEO, "geo");

        // 加载通用参数
        this.relayDelayPerHop = config.getInt("systems.satellite.relay_delay_per_hop", 20);
        // Uplink and downlink delays each fall back to 10 when the key is absent.
        this.uplinkDelay = config.getInt("systems.satellite.uplink_delay", 10);
        this.downlinkDelay = config.getInt("systems.satellite.downlink_delay", 10);
    }

    private void loadOrbitParams(FileConfiguration config, OrbitType type, String key) {
        // The trailing dot lets keys be appended directly, e.g.
        // "systems.satellite.orbits.leo.altitude".
        String basePath = "systems.satellite.orbits." + key + ".";

        // Defaults are built first so each missing or non-numeric key falls back on its own rather
        // than the whole orbit.
        OrbitParams defaults = getDefaultParams(type);

        int altitude = config.getInt(basePath + "altitude", defaults.altitude);
        double serviceRadius = config.getDouble(basePath + "service_radius", defaults.serviceRadius);
        double orbitSpeed = config.getDouble(basePath + "orbit_speed", defaults.orbitSpeed);
        double fuelConsumption = config.getDouble(basePath + "fuel_consumption", defaults.fuelConsumption);
        double maxFuel = config.getDouble(basePath + "max_fuel", defaults.maxFuel);
        double solarSensitivity = config.getDouble(basePath + "solar_sensitivity", defaults.solarSensitivity);

        orbitParams.put(type, new OrbitParams(altitude, serviceRadius, orbitSpeed,
                fuelConsumption, maxFuel, solarSensitivity));
    }

    private OrbitParams getDefaultParams(OrbitType type) {
        // A switch expression with no default; adding an OrbitType constant will not compile until
        // it gets a case here.
        return switch (type) {
            // If speed is added once per step as a fraction of an orbit, 0.000083 gives about
            // 12,048 steps per orbit, and MEO's 0.000028 about 35,714.
            case LEO -> new OrbitParams(200, 500.0, 0.000083, 0.001, 1000.0, 0.5);
            case MEO -> new OrbitParams(500, 800.0, 0.000028, 0.0005, 2000.0, 0.3);
            // GEO's speed of 0.0 means a progress step that adds it leaves the position unchanged.
            case GEO -> new OrbitParams(1000, 1200.0, 0.0, 0.0002, 5000.0, 0.2);
        };
    }

    public int getAltitude(OrbitType type) {
        return orbitParams.get(type).altitude;
    }

    public double getServiceRadius(OrbitType type) {
        return orbitParams.get(type).serviceRadius;
    }

    public double getOrbitSpeed(OrbitType type) {
        return orbitParams.get(type).orbitSpeed;
    }

    public double getFuelConsumption(OrbitType type) {
        return orbitParams.get(type).fuelConsumption;
    }

    public double getMaxFuel(OrbitType type) {
        return orbitParams.get(type).maxFuel;
    }

    public double getSolarSensitivity(OrbitType type) {
        return orbitParams.get(type).solarSensitivity;
    }

    public int getRelayDelayPerHop() {
        return relayDelayPerHop;
    }

    public int getUplinkDelay() {
        return uplinkDelay;
    }

    public int getDownlinkDelay() {
        return downlinkDelay;
    }

    /**
     * Immutable holder for one orbit's six values, stored per type in orbitParams.
     */
    private record OrbitParams(
            int altitude,
            double serviceRadius,
            double orbitSpeed,
            double fuelConsumption,
            double maxFuel,
            double solarSensitivity
    ) {}
}
