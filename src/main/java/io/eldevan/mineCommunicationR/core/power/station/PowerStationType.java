/*
 * Lists the four station kinds. Each kind has an id, a block material, a display name, a base
 * generation rate and a default capacity. The static lookups resolve a kind from an id, from a
 * block material, or from a device-type string. They return null when nothing matches.
 */
package io.eldevan.mineCommunicationR.core.power.station;

import org.bukkit.Material;

public enum PowerStationType {
    /**
     * The station subclasses read their rates and capacities from config with their own fallbacks.
     * They do not read these enum values.
     */
    THERMAL("thermal", Material.FURNACE, "火力发电站", 10.0, 1000.0),
    HYDRO("hydro", Material.SMOKER, "水力发电站", 6.0, 800.0),
    GEOTHERMAL("geothermal", Material.BREWING_STAND, "地热发电站", 6.0, 800.0),
    SOLAR("solar", Material.DAYLIGHT_DETECTOR, "太阳能发电站", 3.0, 500.0);

    private final String id;
    private final Material material;
    private final String displayName;
    private final double baseGenerationRate;
    private final double defaultMaxStorage;

    PowerStationType(String id, Material material, String displayName, double baseGenerationRate, double defaultMaxStorage) {
        this.id = id;
        this.material = material;
        this.displayName = displayName;
        this.baseGenerationRate = baseGenerationRate;
        this.defaultMaxStorage = defaultMaxStorage;
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getBaseGenerationRate() {
        return baseGenerationRate;
    }

    public double getDefaultMaxStorage() {
        return defaultMaxStorage;
    }

    /**
     * An exact, case-sensitive match. A null id makes equals return false for every kind, so the
     * result is null.
     */
    public static PowerStationType fromId(String id) {
        for (PowerStationType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Each material belongs to exactly one kind, so the first match is the only match.
     */
    public static PowerStationType fromMaterial(Material material) {
        for (PowerStationType type : values()) {
            if (type.material == material) {
                return type;
            }
        }
        return null;
    }

    public static boolean isPowerStationMaterial(Material material) {
        return fromMaterial(material) != null;
    }

    /**
     * The device type must carry the prefix "power_", which substring(6) strips. "power_solar"
     * gives "solar" and resolves to SOLAR. "power_" alone gives an empty id and returns null.
     */
    public static PowerStationType fromDeviceType(String deviceType) {
        if (deviceType != null && deviceType.startsWith("power_")) {
            String typeId = deviceType.substring(6);
            return fromId(typeId);
        }
        return null;
    }

    public static boolean isPowerStationDeviceType(String deviceType) {
        return fromDeviceType(deviceType) != null;
    }
}
