package io.eldevan.mineCommunicationR.systems.stage3.broadcast;

/**
 * Power levels for broadcast system devices.
 */
public enum BroadcastPowerLevel {
    /**
     * Low power level: short range, low consumption.
     */
    LOW("broadcast.power.low", 50.0, 5.0),

    /**
     * Medium power level: medium range, medium consumption.
     */
    MEDIUM("broadcast.power.medium", 100.0, 10.0),

    /**
     * High power level: long range, high consumption.
     */
    HIGH("broadcast.power.high", 200.0, 20.0);

    /**
     * These are defaults only. Keys under systems.broadcast.power_levels.<config key> override the
     * range and consumption.
     */
    private final String displayNameKey;
    private final double baseRange;
    private final double powerConsumption;

    BroadcastPowerLevel(String displayNameKey, double baseRange, double powerConsumption) {
        this.displayNameKey = displayNameKey;
        this.baseRange = baseRange;
        this.powerConsumption = powerConsumption;
    }

    /**
     * Get the language key for the power level display name.
     *
     * @return Language key
     */
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     * @deprecated Use {@link #getDisplayNameKey()} instead.
     */
    @Deprecated
    public String getDisplayName() {
        // Returns the same language key as getDisplayNameKey, not translated text.
        return displayNameKey;
    }

    /**
     * Get base range.
     *
     * @return Base range
     */
    public double getBaseRange() {
        return baseRange;
    }

    /**
     * Get power consumption per send.
     *
     * @return Power consumption
     */
    public double getPowerConsumption() {
        return powerConsumption;
    }

    /**
     * Get configuration key name (lowercase enum name).
     *
     * @return Configuration key name
     */
    public String getConfigKey() {
        // For example, MEDIUM gives "medium", which is the segment used in the config paths.
        return this.name().toLowerCase();
    }
}
