/*
 * Keeps backhaul links, each mapping a device id to the fiber device id it is linked to, in a
 * concurrent in-memory map mirrored into the network_topology table. The constructor reads the
 * bandwidth and distance settings from config, then queues an asynchronous load of stored links,
 * so the map may still be filling after the constructor returns. Register and remove calls change
 * the map at once and queue the matching database write on the data manager's async executor.
 * Validation and the connectivity checks read the fiber network but never touch the map.
 */
package io.eldevan.mineCommunicationR.core.bridge;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.network.CableNetwork;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

public class BridgeManager {

    private final MineCommunicationR plugin;
    private final CableNetwork cableNetwork;
    private final FiberNetwork fiberNetwork;
    /**
     * Key is the linked device id and value is the fiber-side device id, so a device holds at most
     * one link and registering it again replaces the old one in memory; the concurrent map lets
     * the async loader write while other callers read.
     */
    private final Map<String, String> backhaulLinks;

    private double maxBackhaulDistance;
    private double requiredBackhaulBandwidth;

    public BridgeManager(MineCommunicationR plugin,
                        CableNetwork cableNetwork,
                        FiberNetwork fiberNetwork) {
        this.plugin = plugin;
        this.cableNetwork = cableNetwork;
        this.fiberNetwork = fiberNetwork;
        this.backhaulLinks = new ConcurrentHashMap<>();

        loadBackhaulConfig();
        loadBackhaulLinksFromDatabase();
    }

    private void loadBackhaulConfig() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        maxBackhaulDistance = config.getDouble("bridge.backhaul.max_distance", 20.0);
        requiredBackhaulBandwidth = config.getDouble("bridge.backhaul.required_bandwidth", 100.0);
    }

    private void loadBackhaulLinksFromDatabase() {
        // Rows are put into the map as they are read on another thread, so a lookup made during
        // loading can see a partial set, and a link registered before loading ends can be
        // overwritten by a stored row for the same device.
        plugin.getDataManager().executeAsync(() -> {
            try {
                String sql = "SELECT device_a_id, device_b_id FROM network_topology WHERE connection_type = 'BACKHAUL_LINK'";
                try (var stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                    var rs = stmt.executeQuery();
                    while (rs.next()) {
                        String deviceId = rs.getString("device_a_id");
                        String backhaulDeviceId = rs.getString("device_b_id");
                        // If several rows share a device_a_id, the last row read wins.
                        backhaulLinks.put(deviceId, backhaulDeviceId);
                    }
                }
                plugin.getLogger().info("Loaded backhaul links from database: " + backhaulLinks.size());
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load backhaul links", e);
            }
        });
    }

    /**
     * Both checks use the same fiber network test; they differ only in the kind of device id the
     * caller passes.
     */
    public boolean isBaseStationConnectedToFiber(String baseStationId,
                                                 String fiberSwitchId) {
        return fiberNetwork.isConnected(baseStationId, fiberSwitchId);
    }

    public boolean isGroundStationConnectedToFiber(String groundStationId,
                                                   String fiberSwitchId) {
        return fiberNetwork.isConnected(groundStationId, fiberSwitchId);
    }

    /**
     * Checks run in order and the first failure is returned. Adjacency uses a fixed 1.5 limit, not
     * maxBackhaulDistance: a device at (0,64,0) and a switch at (1,64,1) are about 1.41 apart and
     * pass, while (1,65,1) is about 1.73 and fails. Bukkit's Location.distance throws if the two
     * locations are in different worlds.
     */
    public BackhaulValidationResult validateBackhaulLink(Location deviceLocation,
                                                        Location fiberSwitchLocation,
                                                        String fiberSwitchId) {
        double distance = deviceLocation.distance(fiberSwitchLocation);

        if (distance > 1.5) {
            return new BackhaulValidationResult(false,
                plugin.getLanguageManager().getString("error.bridge.device_not_adjacent"));
        }

        // The bandwidth threshold comes from config (default 100.0) and is shown to one decimal,
        // e.g. "100.0".
        if (!fiberNetwork.hasEnoughBandwidth(fiberSwitchId, requiredBackhaulBandwidth)) {
            return new BackhaulValidationResult(false,
                plugin.getLanguageManager().getString("error.bridge.insufficient_bandwidth",
                    String.format("%.1f", requiredBackhaulBandwidth)));
        }

        return new BackhaulValidationResult(true,
            plugin.getLanguageManager().getString("success.bridge.validation_passed"));
    }

    /**
     * Memory is updated before the write is queued, so hasBackhaulLink sees the link at once even
     * if the database write later fails.
     */
    public void registerBackhaulLink(String deviceId, String backhaulDeviceId) {
        backhaulLinks.put(deviceId, backhaulDeviceId);
        saveBackhaulLinkToDatabase(deviceId, backhaulDeviceId);
    }

    private void saveBackhaulLinkToDatabase(String deviceId, String backhaulDeviceId) {
        plugin.getDataManager().executeAsync(() -> {
            // MERGE with KEY updates the row matching the three key columns instead of adding a
            // duplicate; data is always an empty JSON object.
            String sql = "MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)";
            try (var stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                stmt.setString(1, deviceId);
                stmt.setString(2, backhaulDeviceId);
                stmt.setString(3, "BACKHAUL_LINK");
                stmt.setString(4, "{}");
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save backhaul link: " + deviceId + " -> " + backhaulDeviceId, e);
            }
        });
    }

    /**
     * The database delete matches every backhaul row for this device, whichever fiber device it
     * points to.
     */
    public void removeBackhaulLink(String deviceId) {
        backhaulLinks.remove(deviceId);
        removeBackhaulLinkFromDatabase(deviceId);
    }

    /**
     * Drops every link whose value is this fiber device, then deletes the rows by device_b_id;
     * with no matching links, only the database delete runs.
     */
    public void removeBackhaulLinksForFiber(String fiberDeviceId) {
        List<String> baseStationIds = new ArrayList<>();
        for (Map.Entry<String, String> e : backhaulLinks.entrySet()) {
            if (fiberDeviceId.equals(e.getValue())) {
                baseStationIds.add(e.getKey());
            }
        }
        for (String baseId : baseStationIds) {
            backhaulLinks.remove(baseId);
        }
        removeBackhaulLinksByFiberFromDatabase(fiberDeviceId);
    }

    private void removeBackhaulLinkFromDatabase(String deviceId) {
        plugin.getDataManager().executeAsync(() -> {
            String sql = "DELETE FROM network_topology WHERE device_a_id = ? AND connection_type = 'BACKHAUL_LINK'";
            try (var stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                stmt.setString(1, deviceId);
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete backhaul link: " + deviceId, e);
            }
        });
    }

    private void removeBackhaulLinksByFiberFromDatabase(String fiberDeviceId) {
        plugin.getDataManager().executeAsync(() -> {
            String sql = "DELETE FROM network_topology WHERE device_b_id = ? AND connection_type = 'BACKHAUL_LINK'";
            try (var stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                stmt.setString(1, fiberDeviceId);
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete backhaul links by fiber: " + fiberDeviceId, e);
            }
        });
    }

    /**
     * Reads only the in-memory map, so saved links may be missing until the async load finishes.
     */
    public boolean hasBackhaulLink(String deviceId) {
        return backhaulLinks.containsKey(deviceId);
    }

    /**
     * Returns null when the device has no link.
     */
    public String getBackhaulDeviceId(String deviceId) {
        return backhaulLinks.get(deviceId);
    }

    public double getMaxBackhaulDistance() {
        return maxBackhaulDistance;
    }

    public double getRequiredBackhaulBandwidth() {
        return requiredBackhaulBandwidth;
    }

    public record BackhaulValidationResult(boolean valid, String message) {}
}
