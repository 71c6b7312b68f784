package io.eldevan.mineCommunicationR.systems.stage4.satellite.entity;

import io.eldevan.mineCommunicationR.MineCommunicationR;

/**
 * Satellite entity wrapper class.
 * Contains the basic satellite data.
 */
public class SatelliteEntity {

    private final MineCommunicationR plugin;
    private final Satellite satellite;

    /**
     * Creates a new satellite entity wrapper.
     */
    public SatelliteEntity(MineCommunicationR plugin, Satellite satellite) {
        this.plugin = plugin;
        this.satellite = satellite;
    }

    public Satellite getSatellite() {
        return satellite;
    }

    /**
     * True only when a satellite is present and it is ACTIVE or LOW_FUEL.
     */
    public boolean isValid() {
        return satellite != null && satellite.isOperational();
    }
}
