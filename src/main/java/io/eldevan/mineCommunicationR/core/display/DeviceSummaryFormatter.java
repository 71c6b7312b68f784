/*
 * Builds the second line of a device label, chosen by the stored device-type string.
 * formatParameters dispatches to one method per type. Most methods read values from the block's
 * persistent data container, with defaults for missing entries. The satellite, quantum and
 * power-station methods instead ask the registered systems or PowerManager for live state. The
 * helper switches at the end map stored level and protocol strings to localized names and colors.
 * A null type, a block without a tile state, or an unlisted type yields null, which the caller
 * treats as "no second line".
 */
package io.eldevan.mineCommunicationR.core.display;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators;
import io.eldevan.mineCommunicationR.core.power.PowerManager;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumManager;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStationManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataType;

public class DeviceSummaryFormatter {

    private final MineCommunicationR plugin;
    private final StorageKeys keys;
    private final DeviceFinder deviceFinder;

    public DeviceSummaryFormatter(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.keys = plugin.getPdcManager().getKeys();
        this.deviceFinder = new DeviceFinder(plugin);
    }

    /**
     * The data-container formatters cast the block state to TileState without checking, so this
     * guard is what keeps those casts from failing.
     */
    public Component formatParameters(Block block, String deviceType) {
        if (deviceType == null || !(block.getState() instanceof TileState)) {
            return null;
        }

        return switch (deviceType) {
            case "telegraph" -> formatTelegraph(block);
            case "telephone" -> formatTelephone(block);
            case "telephone_exchange" -> formatTelephoneExchange(block);
            case "broadcast" -> formatBroadcast(block);
            case "messenger" -> formatMessenger(block);
            case "fiber" -> formatFiber(block);
            case "base_station" -> formatBaseStation(block);
            case "satellite" -> formatSatellite(block);
            case "quantum" -> formatQuantum(block);
            // All four power-station types share one formatter, because it looks the station up by
            // location rather than by type.
            case "power_thermal", "power_hydro",
                 "power_geothermal", "power_solar" -> formatPowerStation(block);
            default -> null;
        };
    }

    /**
     * Shows a five-segment health bar followed by the modulation level. For example, a stored
     * "HIGH" renders as the localized high name in green.
     */
    private Component formatTelegraph(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        Double health = pdc.get(keys.telegraphHealth(), PersistentDataType.DOUBLE);
        String modulationLevel = pdc.get(keys.telegraphModulationLevel(), PersistentDataType.STRING);

        // These defaults cover blocks whose data was never written, which then show as full health
        // and OFF in gray.
        if (health == null) health = 100.0;
        if (modulationLevel == null) modulationLevel = "OFF";

        String displayLevel = getModulationDisplayName(modulationLevel);

        return StatusIndicators.progressBar(health, 5)
                .append(Component.text(" " + displayLevel).color(getModulationColor(modulationLevel)));
    }

    /**
     * A missing number shows as "---" and missing health as a full bar.
     */
    private Component formatTelephone(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        String number = pdc.get(keys.telephoneNumber(), PersistentDataType.STRING);
        Double health = pdc.get(keys.telephoneHealth(), PersistentDataType.DOUBLE);

        if (number == null) number = "---";
        if (health == null) health = 100.0;

        return Component.text("☎ ").color(NamedTextColor.YELLOW)
                .append(Component.text(number).color(NamedTextColor.WHITE))
                .append(Component.text(" "))
                .append(StatusIndicators.progressBar(health, 5));
    }

    /**
     * Same layout as the telephone line, but with the localized prefix label and the exchange's
     * own health key.
     */
    private Component formatTelephoneExchange(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        String prefix = pdc.get(keys.telephonePrefix(), PersistentDataType.STRING);
        Double health = pdc.get(keys.telephoneExchangeHealth(), PersistentDataType.DOUBLE);

        if (prefix == null) prefix = "---";
        if (health == null) health = 100.0;

        return Component.text(plugin.getLanguageManager().getString("device_summary.prefix") + ": ").color(NamedTextColor.GRAY)
                .append(Component.text(prefix).color(NamedTextColor.WHITE))
                .append(Component.text(" "))
                .append(StatusIndicators.progressBar(health, 5));
    }

    private Component formatBroadcast(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        // This key is built from the plugin namespace and a literal name instead of StorageKeys,
        // so it only matches values stored under that exact name.
        NamespacedKey powerLevelKey = new NamespacedKey(plugin, "broadcast_power_level");
        String powerLevel = pdc.get(powerLevelKey, PersistentDataType.STRING);

        // A missing level is shown as LOW, in gold.
        if (powerLevel == null) powerLevel = "LOW";

        String displayLevel = getPowerLevelDisplayName(powerLevel);

        return Component.text(plugin.getLanguageManager().getString("device_summary.power") + ": ").color(NamedTextColor.GRAY)
                .append(Component.text(displayLevel).color(getPowerLevelColor(powerLevel)));
    }

    private Component formatMessenger(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        // A missing ID is replaced by the localized "not set" text rather than left blank.
        String postOfficeId = pdc.get(keys.postOfficeId(), PersistentDataType.STRING);
        if (postOfficeId == null) {
            postOfficeId = plugin.getLanguageManager().getString("device_summary.not_set");
        }

        return Component.text("ID: ").color(NamedTextColor.GRAY)
                .append(Component.text(postOfficeId).color(NamedTextColor.AQUA));
    }

    private Component formatFiber(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        // Defaults to 100.0 when unset, which renders as "100.0 Mbps" in yellow. String.format
        // uses the default locale, so the decimal separator follows the server locale.
        Double bandwidth = pdc.get(keys.fiberBandwidth(), PersistentDataType.DOUBLE);
        if (bandwidth == null) bandwidth = 100.0;

        return Component.text(String.format("%.1f Mbps", bandwidth))
                .color(getBandwidthColor(bandwidth));
    }

    private Component formatBaseStation(Block block) {
        var pdc = ((TileState) block.getState()).getPersistentDataContainer();

        // A missing protocol is shown as GSM, in yellow.
        NamespacedKey protocolKey = new NamespacedKey(plugin, "base_station_protocol");
        String protocol = pdc.get(protocolKey, PersistentDataType.STRING);

        if (protocol == null) protocol = "GSM";

        String displayProtocol = getProtocolDisplayName(protocol);

        return Component.text(plugin.getLanguageManager().getString("device_summary.protocol") + ": ").color(NamedTextColor.GRAY)
                .append(Component.text(displayProtocol).color(getProtocolColor(protocol)));
    }

    private Component formatSatellite(Block block) {
        // The ID derived from the block is the key used to find a matching ground station.
        String deviceId = deviceFinder.generateDeviceId(block);
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);

        // When no satellite system of the expected type is registered, the label always reads as
        // disconnected.
        if (!(sys instanceof SatelliteSystem satelliteSystem)) {
            return StatusIndicators.connectionStatus(false);
        }

        GroundStationManager groundStationManager = satelliteSystem.getSatelliteManager().getGroundStationManager();
        GroundStation groundStation = groundStationManager.getGroundStation(deviceId);

        // Connected requires both a registered ground station for this block and a fiber
        // connection on it.
        boolean connected = groundStation != null && groundStation.hasFiberConnection();
        return StatusIndicators.connectionStatus(connected);
    }

    private Component formatQuantum(Block block) {
        String deviceId = deviceFinder.generateDeviceId(block);
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM);

        // Without a quantum system, the line shows the entanglement label with "0" passed as the
        // count, all in gray.
        if (!(sys instanceof QuantumSystem quantumSystem)) {
            return Component.text(plugin.getLanguageManager().getString("device_summary.entanglement") + ": " + plugin.getLanguageManager().getString("device_summary.entanglement_count", "0"))
                    .color(NamedTextColor.GRAY);
        }

        QuantumManager quantumManager = quantumSystem.getQuantumManager();
        int entanglementCount = quantumManager.getEntanglementCount(deviceId);

        // The count turns green once the block has at least one entanglement.
        NamedTextColor color = entanglementCount > 0 ? NamedTextColor.GREEN : NamedTextColor.GRAY;
        return Component.text(plugin.getLanguageManager().getString("device_summary.entanglement") + ": ").color(NamedTextColor.GRAY)
                .append(Component.text(plugin.getLanguageManager().getString("device_summary.entanglement_count", String.valueOf(entanglementCount)))
                        .color(color));
    }

    private Component formatPowerStation(Block block) {
        PowerManager powerManager = plugin.getPowerManager();
        // Power stations are looked up by block location. A block with no registered station only
        // shows the localized "not initialized" text.
        PowerStation station = powerManager.getStationAt(block.getLocation());

        if (station == null) {
            return Component.text(plugin.getLanguageManager().getString("device_summary.not_initialized")).color(NamedTextColor.GRAY);
        }

        // Registered: show status + storage bar
        boolean canGenerate = station.canGenerate();
        // Shows the running/stopped state followed by a five-segment bar built from the storage
        // percentage.
        double percentage = station.getStoragePercentage();

        Component statusComponent = canGenerate
                ? Component.text(plugin.getLanguageManager().getString("device_summary.running")).color(NamedTextColor.GREEN)
                : Component.text(plugin.getLanguageManager().getString("device_summary.stopped")).color(NamedTextColor.RED);

        return statusComponent
                .append(Component.text(" "))
                .append(StatusIndicators.progressBar(percentage, 5));
    }

    /**
     * Known levels are localized; any other stored string is shown unchanged.
     */
    private String getModulationDisplayName(String level) {
        return switch (level) {
            case "OFF" -> plugin.getLanguageManager().getString("device_summary.modulation.off");
            case "LOW" -> plugin.getLanguageManager().getString("device_summary.modulation.low");
            case "MEDIUM" -> plugin.getLanguageManager().getString("device_summary.modulation.medium");
            case "HIGH" -> plugin.getLanguageManager().getString("device_summary.modulation.high");
            default -> level;
        };
    }

    private String getPowerLevelDisplayName(String level) {
        return switch (level) {
            case "LOW" -> plugin.getLanguageManager().getString("device_summary.power_level.low");
            case "MEDIUM" -> plugin.getLanguageManager().getString("device_summary.power_level.medium");
            case "HIGH" -> plugin.getLanguageManager().getString("device_summary.power_level.high");
            default -> level;
        };
    }

    /**
     * Only FIVE_G is renamed, to "5G". GSM and LTE pass through as they are, and unknown values
     * are shown raw.
     */
    private String getProtocolDisplayName(String protocol) {
        return switch (protocol) {
            case "GSM" -> "GSM";
            case "LTE" -> "LTE";
            case "FIVE_G" -> "5G";
            default -> protocol;
        };
    }

    /**
     * OFF and any unrecognized level fall through to gray.
     */
    private NamedTextColor getModulationColor(String level) {
        return switch (level) {
            case "LOW" -> NamedTextColor.GOLD;
            case "MEDIUM" -> NamedTextColor.YELLOW;
            case "HIGH" -> NamedTextColor.GREEN;
            default -> NamedTextColor.GRAY;
        };
    }

    /**
     * Uses the same scale as the modulation colors: gold, then yellow, then green as the level
     * rises.
     */
    private NamedTextColor getPowerLevelColor(String level) {
        return switch (level) {
            case "LOW" -> NamedTextColor.GOLD;
            case "MEDIUM" -> NamedTextColor.YELLOW;
            case "HIGH" -> NamedTextColor.GREEN;
            default -> NamedTextColor.GRAY;
        };
    }

    /**
     * 1000 or more is green, 100 up to just under 1000 is yellow, and anything lower is gold. For
     * example, 250 Mbps is yellow and 99.9 is gold.
     */
    private NamedTextColor getBandwidthColor(double bandwidth) {
        if (bandwidth >= 1000) return NamedTextColor.GREEN;
        if (bandwidth >= 100) return NamedTextColor.YELLOW;
        return NamedTextColor.GOLD;
    }

    private NamedTextColor getProtocolColor(String protocol) {
        return switch (protocol) {
            case "GSM" -> NamedTextColor.YELLOW;
            case "LTE" -> NamedTextColor.AQUA;
            case "FIVE_G" -> NamedTextColor.GREEN;
            default -> NamedTextColor.GRAY;
        };
    }
}
