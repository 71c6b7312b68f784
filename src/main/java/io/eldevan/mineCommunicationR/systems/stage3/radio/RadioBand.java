package io.eldevan.mineCommunicationR.systems.stage3.radio;

/**
 * Radio frequency band model with configuration support
 */
public enum RadioBand {
    /**
     * Ranges are half-open [min, max), so a shared edge such as 0.3 belongs to the band that
     * starts there (MW). Frequencies between 30 and 88 MHz fall in no band.
     */
    LW("radio.band.lw", 0.03, 0.3, 500, 0.9, 0.001),
    MW("radio.band.mw", 0.3, 3.0, 200, 0.7, 0.003),
    SW("radio.band.sw", 3.0, 30.0, 1000, 0.4, 0.002),
    FM("radio.band.fm", 88.0, 108.0, 100, 0.8, 0.005);

    private final String displayNameKey;
    private final double freqMinMHz;
    private final double freqMaxMHz;
    private final double defaultMaxDistance;
    private final double defaultPenetration;
    private final double defaultAttenuation;

    RadioBand(String displayNameKey, double freqMinMHz, double freqMaxMHz, double defaultMaxDistance, double defaultPenetration, double defaultAttenuation) {
        this.displayNameKey = displayNameKey;
        this.freqMinMHz = freqMinMHz;
        this.freqMaxMHz = freqMaxMHz;
        this.defaultMaxDistance = defaultMaxDistance;
        this.defaultPenetration = defaultPenetration;
        this.defaultAttenuation = defaultAttenuation;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     * Returns the display name key, not a translated name.
     * @deprecated Use getDisplayNameKey() and translate the key
     */
    @Deprecated
    public String getDisplayName() {
        return displayNameKey;
    }

    public double getFreqMinMHz() {
        return freqMinMHz;
    }

    public double getFreqMaxMHz() {
        return freqMaxMHz;
    }

    public double getDefaultMaxDistance() {
        return defaultMaxDistance;
    }

    public double getDefaultPenetration() {
        return defaultPenetration;
    }

    public double getDefaultAttenuation() {
        return defaultAttenuation;
    }

    /**
     * Determines the radio band for a given frequency
     *
     * @param frequencyMHz Frequency in MHz
     * @return RadioBand or null if out of range
     */
    public static RadioBand fromFrequency(double frequencyMHz) {
        // The first match in declaration order wins. Because max is exclusive, 108.0 matches no
        // band and returns null.
        for (RadioBand band : values()) {
            if (frequencyMHz >= band.freqMinMHz && frequencyMHz < band.freqMaxMHz) {
                return band;
            }
        }
        return null;
    }

    /**
     * Get the configuration key name for this band
     */
    public String getConfigKey() {
        // This yields the lower-case segment used under systems.radio.bands, for example "sw".
        return this.name().toLowerCase();
    }
}
