package io.eldevan.mineCommunicationR.systems.stage4.satellite.entity;

/**
 * Satellite status enum definition.
 */
public enum SatelliteStatus {
    LAUNCHING("satellite.status.launching"),
    /**
     * ACTIVE and LOW_FUEL are the states Satellite.isOperational accepts.
     */
    ACTIVE("satellite.status.active"),
    LOW_FUEL("satellite.status.low_fuel"),
    CRASHED("satellite.status.crashed");

    private final String displayNameKey;

    SatelliteStatus(String displayNameKey) {
        this.displayNameKey = displayNameKey;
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
        // Returns the language key, not translated text. It matches getDisplayNameKey.
        return displayNameKey;
    }

    /**
     * Gets status from string.
     */
    public static SatelliteStatus fromString(String name) {
        // Null and unknown names fall back to ACTIVE, an operational state. Matching ignores case
        // because of toUpperCase.
        if (name == null) return ACTIVE;
        try {
            return SatelliteStatus.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ACTIVE;
        }
    }
}
