/*
 * Defines the three cellular standards with their default coverage radius, delivery delay in
 * ticks, power use, penetration and attenuation, plus a lowercase config key and name parsing.
 * Compatibility is one-way: a protocol always matches itself, and a GSM sender can also reach an
 * LTE receiver, but no other pair crosses.
 */
package io.eldevan.mineCommunicationR.systems.stage4.base_station;

public enum CellularProtocol {
    /**
     * Arguments in order are display name, coverage radius, delay ticks, power consumption,
     * penetration and attenuation; going from GSM to 5G the radius, delay and penetration shrink
     * while power and attenuation grow.
     */
    GSM("GSM", 100.0, 40, 1.0, 0.9, 0.002),
    LTE("LTE", 50.0, 20, 2.0, 0.6, 0.005),
    FIVE_G("5G", 25.0, 5, 4.0, 0.3, 0.01);

    private final String displayName;
    private final double defaultCoverageRadius;
    private final int defaultDelayTicks;
    private final double defaultPowerConsumption;
    private final double defaultPenetration;
    private final double defaultAttenuationFactor;

    CellularProtocol(String displayName, double defaultCoverageRadius, int defaultDelayTicks,
                     double defaultPowerConsumption, double defaultPenetration, double defaultAttenuationFactor) {
        this.displayName = displayName;
        this.defaultCoverageRadius = defaultCoverageRadius;
        this.defaultDelayTicks = defaultDelayTicks;
        this.defaultPowerConsumption = defaultPowerConsumption;
        this.defaultPenetration = defaultPenetration;
        this.defaultAttenuationFactor = defaultAttenuationFactor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getDefaultCoverageRadius() {
        return defaultCoverageRadius;
    }

    public int getDefaultDelayTicks() {
        return defaultDelayTicks;
    }

    public double getDefaultPowerConsumption() {
        return defaultPowerConsumption;
    }

    public double getDefaultPenetration() {
        return defaultPenetration;
    }

    public double getDefaultAttenuationFactor() {
        return defaultAttenuationFactor;
    }

    /**
     * Derived from the constant name, not the display name, so FIVE_G gives five_g rather than 5g.
     */
    public String getConfigKey() {
        return name().toLowerCase();
    }

    public static boolean isCompatible(CellularProtocol sender, CellularProtocol receiver) {
        if (sender == receiver) {
            return true;
        }
        // This is the only cross-protocol pair allowed, so LTE to GSM, or FIVE_G with any other
        // protocol, returns false.
        if (sender == GSM && receiver == LTE) {
            return true;
        }
        return false;
    }

    public static CellularProtocol fromName(String name) {
        if (name == null) {
            return null;
        }
        String upperName = name.toUpperCase();
        // Checked before valueOf because "5G" is a display name, not a constant name; input is
        // upper-cased first, so "lte", "5g" and "five_g" all parse, while unknown text yields null
        // instead of an exception.
        if ("5G".equals(upperName)) {
            return FIVE_G;
        }
        try {
            return valueOf(upperName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
