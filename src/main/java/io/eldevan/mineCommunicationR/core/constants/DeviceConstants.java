/*
 * Radii for searching for devices and discovering post offices, plus a default network bandwidth.
 * The default and messenger search radii share the value 50.
 */
package io.eldevan.mineCommunicationR.core.constants;

public final class DeviceConstants {

    private DeviceConstants() {
    }

    public static final double DEFAULT_SEARCH_RADIUS = 50.0;

    public static final double EXTENDED_SEARCH_RADIUS = 100.0;

    public static final double MESSENGER_SEARCH_RADIUS = 50.0;

    public static final double POST_OFFICE_DISCOVERY_RANGE = 20.0;

    public static final double DEFAULT_NETWORK_BANDWIDTH = 100.0;
}
