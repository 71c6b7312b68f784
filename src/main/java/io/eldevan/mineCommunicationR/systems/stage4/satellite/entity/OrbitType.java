package io.eldevan.mineCommunicationR.systems.stage4.satellite.entity;

import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitConfig;

/**
 * Orbit type enum definition.
 * Values come from OrbitConfig when initialized, otherwise from built-in defaults.
 */
public enum OrbitType {

    LEO("satellite.orbit.leo"),   // Low Earth Orbit
    MEO("satellite.orbit.meo"),   // Medium Earth Orbit
    GEO("satellite.orbit.geo");   // Geostationary Orbit

    private final String displayNameKey;
    /**
     * Shared by every constant and null until initialize is called; while null, each getter below
     * falls back to the built-in default for that constant.
     */
    private static OrbitConfig config;

    OrbitType(String displayNameKey) {
        this.displayNameKey = displayNameKey;
    }

    /**
     * Initializes the orbit configuration.
     * Should be called during plugin startup.
     *
     * @param orbitConfig The OrbitConfig instance to use
     */
    public static void initialize(OrbitConfig orbitConfig) {
        // Passing null sends every getter back to the built-in defaults.
        config = orbitConfig;
    }

    /**
     * Gets the language key for display name.
     *
     * @return The language key
     */
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     * Gets the display name.
     *
     * @return The display name (deprecated - use getDisplayNameKey() for i18n)
     * @deprecated Use {@link #getDisplayNameKey()} for internationalized display
     */
    @Deprecated
    public String getDisplayName() {
        // Returns the language key, not translated text. It is the same value as
        // getDisplayNameKey.
        return displayNameKey;
    }

    /**
     * Gets the altitude.
     * Uses config if available.
     */
    public int getAltitude() {
        if (config != null) {
            return config.getAltitude(this);
        }
        return getDefaultAltitude();
    }

    /**
     * Gets the orbit speed.
     * Uses config if available.
     */
    public double getOrbitSpeed() {
        if (config != null) {
            return config.getOrbitSpeed(this);
        }
        return getDefaultOrbitSpeed();
    }

    /**
     * Gets the service radius in blocks.
     * Uses config if available.
     */
    public double getServiceRadius() {
        if (config != null) {
            return config.getServiceRadius(this);
        }
        return getDefaultServiceRadius();
    }

    /**
     * Gets the fuel consumption rate.
     * Uses config if available.
     */
    public double getFuelConsumption() {
        if (config != null) {
            return config.getFuelConsumption(this);
        }
        return getDefaultFuelConsumption();
    }

    /**
     * Gets the max fuel for this orbit type.
     * Uses config if available.
     */
    public double getMaxFuel() {
        if (config != null) {
            return config.getMaxFuel(this);
        }
        return getDefaultMaxFuel();
    }

    /**
     * Gets the solar storm sensitivity (0-1, lower = more resistant).
     * Uses config if available.
     */
    public double getSolarSensitivity() {
        if (config != null) {
            return config.getSolarSensitivity(this);
        }
        return getDefaultSolarSensitivity();
    }

    // Default values (fallback when config is not initialized)

    private int getDefaultAltitude() {
        // These switch expressions have no default branch, so a new constant will not compile
        // until it has a case in each of them.
        return switch (this) {
            case LEO -> 200;
            case MEO -> 500;
            case GEO -> 1000;
        };
    }

    private double getDefaultOrbitSpeed() {
        return switch (this) {
            case LEO -> 0.000083;
            case MEO -> 0.000028;
            // GEO's default speed is zero. Satellite also marks GEO satellites as geostationary.
            case GEO -> 0.0;
        };
    }

    private double getDefaultServiceRadius() {
        return switch (this) {
            case LEO -> 500.0;
            case MEO -> 800.0;
            case GEO -> 1200.0;
        };
    }

    private double getDefaultFuelConsumption() {
        return switch (this) {
            case LEO -> 0.001;
            case MEO -> 0.0005;
            case GEO -> 0.0002;
        };
    }

    private double getDefaultMaxFuel() {
        return switch (this) {
            case LEO -> 1000.0;
            case MEO -> 2000.0;
            case GEO -> 5000.0;
        };
    }

    private double getDefaultSolarSensitivity() {
        return switch (this) {
            case LEO -> 0.5;
            case MEO -> 0.3;
            case GEO -> 0.2;
        };
    }

    /**
     * Calculates the signal delay based on altitude.
     * Higher altitude = more delay.
     */
    public long calculateSignalDelay() {
        // Truncated toward zero: altitude 200 gives 2, 250 gives 2, 1000 gives 10, and anything
        // below 100 gives 0.
        return (long) (getAltitude() / 100.0);
    }

    /**
     * Gets orbit type from string.
     */
    public static OrbitType fromString(String name) {
        // Null and unknown names both give LEO instead of throwing. Matching ignores case because
        // of toUpperCase.
        if (name == null) return LEO;
        try {
            return OrbitType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return LEO;
        }
    }
}
