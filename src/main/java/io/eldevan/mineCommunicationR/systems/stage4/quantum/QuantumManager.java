package io.eldevan.mineCommunicationR.systems.stage4.quantum;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.effect.ParticleManager;
import io.eldevan.mineCommunicationR.core.effect.SoundManager;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Quantum System Manager
 * Handles quantum messaging, entanglements, decoherence and maintenance
 */
public class QuantumManager {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;
    private final io.eldevan.mineCommunicationR.core.security.SecurityManager securityManager;
    private final SoundManager soundManager;
    private final ParticleManager particleManager;
    private final long entanglementTime;
    private final Gson gson = new Gson();

    /**
     * Symmetric adjacency: every pair appears in both nodes' sets, and no key maps to an empty
     * set.
     */
    private final Map<String, Set<String>> entanglementMap = new ConcurrentHashMap<>();

    // Node ownership and world mapping for cross-world detection
    private final Map<String, UUID> nodeOwnerMap = new ConcurrentHashMap<>();
    private final Map<String, String> nodeWorldMap = new ConcurrentHashMap<>();

    // Health tracking for entanglement connections
    private final Map<String, Double> entanglementHealth = new ConcurrentHashMap<>();

    // Maintenance cooldown tracking (pairKey -> last maintenance time in milliseconds)
    private final Map<String, Long> lastMaintenanceTime = new ConcurrentHashMap<>();

    // Pending entanglement tasks (pairKey -> task)
    private final Map<String, EntanglementTask> pendingEntanglements = new ConcurrentHashMap<>();

    // Configuration values
    private final boolean decoherenceEnabled;
    private final double decoherenceRate;
    private final double crossWorldMultiplier;
    private final double warningThreshold;
    private final long maintenanceCooldown;
    private final double maintenanceRestoreAmount;
    private final List<ItemStack> maintenanceMaterials;

    // Relay constants
    private static final int MAX_RELAY_HOPS = 5;
    /**
     * The delay added for each intermediate relay node.
     */
    private static final int RELAY_DELAY_PER_HOP = 10;

    public QuantumManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        this.securityManager = plugin.getSecurityManager();
        this.soundManager = plugin.getSoundManager();
        this.particleManager = plugin.getParticleManager();

        FileConfiguration config = plugin.getConfigManager().getConfig();
        // This value is in milliseconds. startEntanglement divides it by 50 to get ticks, so the
        // default 5000 equals 100 ticks.
        this.entanglementTime = config.getLong("systems.quantum.entanglement_time", 5000L);

        // Load decoherence configuration
        this.decoherenceEnabled = config.getBoolean("systems.quantum.decoherence.enabled", true);
        this.decoherenceRate = config.getDouble("systems.quantum.decoherence.rate", 0.001);
        this.crossWorldMultiplier = config.getDouble("systems.quantum.decoherence.cross_world_multiplier", 1.5);
        this.warningThreshold = config.getDouble("systems.quantum.decoherence.warning_threshold", 20.0);

        // Load maintenance configuration
        this.maintenanceCooldown = config.getLong("systems.quantum.maintenance.cooldown", 6000L);
        this.maintenanceRestoreAmount = config.getDouble("systems.quantum.maintenance.restore_amount", 25.0);
        this.maintenanceMaterials = parseMaterials(config.getStringList("systems.quantum.maintenance.materials"));

        loadEntanglementsFromDatabase();
        loadNodesFromCache();

        // Start decoherence task if enabled (runs every tick)
        if (decoherenceEnabled) {
            // The first pass runs after 20 ticks and then every tick, so decoherenceRate is a
            // per-tick loss. At the default 0.001, a full 100 health lasts 100,000 ticks. With the
            // default 1.5 cross-world multiplier, it lasts about 66,667 ticks.
            new DecoherenceTask(plugin, this).runTaskTimer(plugin, 20L, 1L);
        }
    }

    /**
     * Parse materials from config string list.
     * Format: "MATERIAL:AMOUNT" or just "MATERIAL" (amount defaults to 1)
     *
     * @param materialStrings List of material strings from config
     * @return List of ItemStacks
     */
    private List<ItemStack> parseMaterials(java.util.List<String> materialStrings) {
        List<ItemStack> materials = new ArrayList<>();
        if (materialStrings == null || materialStrings.isEmpty()) {
            // Default materials if not configured
            materials.add(new ItemStack(Material.ENDER_PEARL, 1));
            materials.add(new ItemStack(Material.DIAMOND, 1));
            return materials;
        }

        for (String str : materialStrings) {
            // For example, "DIAMOND:3" gives three diamonds and "diamond" gives one. An unknown
            // name or a non-numeric amount is logged and that entry is dropped. Text after a
            // second colon is ignored.
            String[] parts = str.split(":");
            try {
                Material mat = Material.valueOf(parts[0].toUpperCase());
                int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                materials.add(new ItemStack(mat, amount));
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid material config: " + str);
            }
        }

        // Fallback to defaults if all parsing failed
        if (materials.isEmpty()) {
            materials.add(new ItemStack(Material.ENDER_PEARL, 1));
        }
        return materials;
    }

    private void loadEntanglementsFromDatabase() {
        // Loading goes through executeAsync, so the maps are filled concurrently with other calls.
        // This is why they are concurrent maps.
        plugin.getDataManager().executeAsync(() -> {
            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                    "SELECT device_a_id, device_b_id, data FROM network_topology WHERE connection_type = 'QUANTUM_ENTANGLEMENT'")) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    String nodeId1 = rs.getString("device_a_id");
                    String nodeId2 = rs.getString("device_b_id");
                    String data = rs.getString("data");

                    // Add to entanglement map
                    entanglementMap.computeIfAbsent(nodeId1, k -> ConcurrentHashMap.newKeySet()).add(nodeId2);
                    entanglementMap.computeIfAbsent(nodeId2, k -> ConcurrentHashMap.newKeySet()).add(nodeId1);

                    // Load health from data
                    String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
                    double health = 100.0;
                    // "{}" is what saveEntanglementToDatabase writes for a new pair. Such rows,
                    // null data and unparsable data all load as full health.
                    if (data != null && !data.equals("{}")) {
                        try {
                            JsonObject json = JsonParser.parseString(data).getAsJsonObject();
                            if (json.has("health")) {
                                health = json.get("health").getAsDouble();
                            }
                        } catch (Exception e) {
                            // Ignore parse errors, use default health
                        }
                    }
                    entanglementHealth.put(pairKey, health);
                }
                // The size counts nodes with at least one partner, not pairs. Two entangled nodes
                // report 2.
                plugin.getLogger().info("Loaded quantum entanglement states from database: " + entanglementMap.size() + " node groups");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load quantum entanglement states", e);
            }
        });
    }

    /**
     * Registers the quantum nodes the device cache holds again, with the owner from their cached
     * data and the world from their location.
     */
    private void loadNodesFromCache() {
        CacheManager cacheManager = plugin.getCacheManager();
        for (String deviceId : cacheManager.getDevicesByType("quantum")) {
            Location location = cacheManager.getDeviceLocation(deviceId);
            String data = cacheManager.getDeviceData(deviceId);
            if (location == null || data == null) continue;

            JsonObject json = JsonParser.parseString(data).getAsJsonObject();
            if (json.has("owner")) {
                registerNode(deviceId, UUID.fromString(json.get("owner").getAsString()), location.getWorld().getName());
            }
        }
    }

    public boolean hasQuantumNode(Player player) {
        List<Block> quantumNodes = deviceFinder.findPlayerDevices(player, "quantum");
        return !quantumNodes.isEmpty();
    }

    public boolean sendMessage(Message message) {
        // The sender must be online; otherwise nothing is sent and no error is shown.
        Player sender = plugin.getServer().getPlayer(message.getSender());
        if (sender == null) {
            return false;
        }

        // Get sender's quantum node
        Block senderNode = deviceValidationHelper.getAndValidateDevice(message.getDeviceId(), "quantum");
        if (senderNode == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.quantum.invalid_device");
            return false;
        }

        String senderNodeId = deviceFinder.generateDeviceId(senderNode);
        String receiverNodeId = message.getReceiverDeviceId();

        if (receiverNodeId == null || receiverNodeId.isEmpty()) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.quantum.no_receiver");
            return false;
        }

        // Verify receiver node still exists
        Block receiverNode = deviceValidationHelper.getAndValidateDevice(receiverNodeId, "quantum");
        if (receiverNode == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.quantum.receiver_not_exist");
            return false;
        }

        // Check if nodes are entangled
        if (!areNodesEntangled(senderNodeId, receiverNodeId)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.quantum.not_entangled");
            return false;
        }

        // Encrypt message with quantum-level encryption
        io.eldevan.mineCommunicationR.core.security.SecurityManager secMgr = plugin.getSecurityManager();
        // Without a security manager the content is stored unencrypted, yet the message is still
        // labelled QUANTUM.
        Component encryptedContent = secMgr != null
            ? secMgr.encryptMessage(message.getContent(), EncryptionLevel.QUANTUM, "quantum_key")
            : message.getContent();

        Message encryptedMessage = Message.create(
                message.getSender(),
                null, // No receiver UUID, addressed by device ID
                encryptedContent,
                message.getSystemType(),
                EncryptionLevel.QUANTUM,
                senderNodeId,
                receiverNodeId
        );

        // Play quantum message transmit sound and particle effects at sender node
        SoundManager sndMgr = plugin.getSoundManager();
        ParticleManager prtMgr = plugin.getParticleManager();
        if (sndMgr != null) {
            sndMgr.playQuantumMessageTransmit(senderNode.getLocation());
        }
        if (prtMgr != null) {
            prtMgr.showQuantumMessageTransmit(senderNode.getLocation(), receiverNode.getLocation());
        }

        // The follow-up is moved to the server thread with runTask because it touches players and
        // block locations. A failed store is only logged; the sender is not told.
        messageStorageService.storeMessage(encryptedMessage).thenAccept(success -> {
            if (success) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Play quantum message receive sound at receiver node
                    SoundManager sm = plugin.getSoundManager();
                    if (sm != null) {
                        sm.playQuantumMessageTransmit(receiverNode.getLocation());
                    }
                    // Notify receiver
                    UUID receiverOwner = nodeOwnerMap.get(receiverNodeId);
                    if (receiverOwner != null) {
                        Player receiver = plugin.getServer().getPlayer(receiverOwner);
                        if (receiver != null && receiver.isOnline()) {
                            ErrorMessageHelper.sendLocalizedSuccess(receiver, "success.quantum.message_received");
                        }
                    }

                    // Hand the message to its system for delivery
                    plugin.getSystemRegistry().getSystem(encryptedMessage.getSystemType())
                            .receiveMessage(encryptedMessage.getReceiver(), encryptedMessage);
                });
            }
        }).exceptionally(throwable -> {
            plugin.getLogger().log(Level.SEVERE, "Exception while storing quantum message", throwable);
            return null;
        });

        // The sender is told of success right away, before storage finishes.
        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.quantum.message_sent");

        // Grant advancements for quantum message
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage4/quantum_message");
            // Check if message is cross-world (the two nodes are in different worlds)
            if (!senderNode.getWorld().equals(receiverNode.getWorld())) {
                advManager.grantAndCheckStage(sender, "stage4/cross_world");
            }
        }

        return true;
    }

    /**
     * Checks if two players have entangled quantum nodes
     * @param sender The sender player
     * @param receiver The receiver player
     * @return true if properly entangled quantum nodes exist between players
     */
    public boolean isEntangled(Player sender, Player receiver) {
        // Find nearest quantum nodes for both players
        Block senderNode = deviceFinder.findNearestDevice(sender.getLocation(), "quantum", DeviceConstants.DEFAULT_SEARCH_RADIUS);
        Block receiverNode = deviceFinder.findNearestDevice(receiver.getLocation(), "quantum", DeviceConstants.DEFAULT_SEARCH_RADIUS);

        if (senderNode == null || receiverNode == null) {
            return false;
        }

        // Each found block is rechecked as a quantum device before its ID is compared.
        if (!isQuantumNode(senderNode) || !isQuantumNode(receiverNode)) {
            return false;
        }

        String senderNodeId = deviceFinder.generateDeviceId(senderNode);
        String receiverNodeId = deviceFinder.generateDeviceId(receiverNode);

        return areNodesEntangled(senderNodeId, receiverNodeId);
    }

    public boolean areNodesEntangled(String nodeId1, String nodeId2) {
        Set<String> entangledNodes = entanglementMap.get(nodeId1);
        return entangledNodes != null && entangledNodes.contains(nodeId2);
    }

    /**
     * The in-memory map is updated immediately, and the database write follows asynchronously.
     */
    public void establishEntanglement(String nodeId1, String nodeId2) {
        entanglementMap.computeIfAbsent(nodeId1, k -> ConcurrentHashMap.newKeySet()).add(nodeId2);
        entanglementMap.computeIfAbsent(nodeId2, k -> ConcurrentHashMap.newKeySet()).add(nodeId1);
        saveEntanglementToDatabase(nodeId1, nodeId2);
    }

    private void saveEntanglementToDatabase(String nodeId1, String nodeId2) {
        plugin.getDataManager().executeAsync(() -> {
            // Sorting the two IDs puts each pair in a single row ordered like
            // getEntanglementPairKey. The delete and health update must sort the same way to hit
            // that row.
            String a = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
            String b = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                    "MERGE INTO network_topology (device_a_id, device_b_id, connection_type, data) KEY (device_a_id, device_b_id, connection_type) VALUES (?, ?, ?, ?)")) {
                stmt.setString(1, a);
                stmt.setString(2, b);
                stmt.setString(3, "QUANTUM_ENTANGLEMENT");
                stmt.setString(4, "{}");
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save quantum entanglement: " + nodeId1 + " -> " + nodeId2, e);
            }
        });
    }

    /**
     * Removes all entanglements connected to a specific node.
     * Called when a quantum node is unregistered to clean up associated entanglements.
     * @param nodeId The ID of the node being removed
     */
    public void removeAllEntanglementsForNode(String nodeId) {
        Set<String> partners = entanglementMap.get(nodeId);
        if (partners == null || partners.isEmpty()) {
            return;
        }

        // Create a copy to avoid concurrent modification
        List<String> toRemove = new ArrayList<>(partners);
        for (String otherId : toRemove) {
            removeEntanglement(nodeId, otherId);
        }
    }

    /**
     * Removes an entanglement connection between two nodes.
     * Cleans up both in-memory map and database.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     */
    public void removeEntanglement(String nodeId1, String nodeId2) {
        // Remove from entanglement map (bidirectional)
        entanglementMap.computeIfPresent(nodeId1, (k, v) -> {
            v.remove(nodeId2);
            // Returning null drops the key, so a node with no partners leaves no empty set behind.
            // It then reads as count 0 and as not entangled.
            return v.isEmpty() ? null : v;
        });
        entanglementMap.computeIfPresent(nodeId2, (k, v) -> {
            v.remove(nodeId1);
            return v.isEmpty() ? null : v;
        });

        // Remove from database asynchronously
        removeEntanglementFromDatabase(nodeId1, nodeId2);
    }

    private void removeEntanglementFromDatabase(String nodeId1, String nodeId2) {
        plugin.getDataManager().executeAsync(() -> {
            String a = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
            String b = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                    "DELETE FROM network_topology WHERE device_a_id = ? AND device_b_id = ? AND connection_type = 'QUANTUM_ENTANGLEMENT'")) {
                stmt.setString(1, a);
                stmt.setString(2, b);
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete quantum entanglement: " + nodeId1 + " -> " + nodeId2, e);
            }
        });
    }

    public boolean isQuantumNode(Block block) {
        return deviceValidationHelper.isDeviceOfType(block, "quantum");
    }

    public long getEntanglementTime() {
        return entanglementTime;
    }

    /**
     * Generates a sorted pair key for two node IDs.
     * The key is sorted alphabetically to ensure consistent lookups regardless of direction.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return Sorted pair key in format "a->b"
     */
    public String getEntanglementPairKey(String nodeId1, String nodeId2) {
        // The smaller ID always comes first. For example, ("b", "a") and ("a", "b") both give
        // "a->b".
        return nodeId1.compareTo(nodeId2) < 0
            ? nodeId1 + "->" + nodeId2
            : nodeId2 + "->" + nodeId1;
    }

    /**
     * Registers a quantum node's ownership and world for cross-world detection.
     * @param nodeId Generated node ID from DeviceFinder
     * @param owner Player who owns the node
     * @param worldName World where the node is placed
     */
    public void registerNode(String nodeId, UUID owner, String worldName) {
        nodeOwnerMap.put(nodeId, owner);
        nodeWorldMap.put(nodeId, worldName);
    }

    /**
     * Unregisters a quantum node's ownership and world data.
     * @param nodeId Generated node ID from DeviceFinder
     */
    public void unregisterNode(String nodeId) {
        // The owner and world are dropped first. The entanglements are then removed, both from
        // memory and from the database.
        nodeOwnerMap.remove(nodeId);
        nodeWorldMap.remove(nodeId);
        // Also remove all entanglements for this node
        removeAllEntanglementsForNode(nodeId);
    }

    /**
     * Gets the owner UUID of a quantum node.
     * @param nodeId Node ID to look up
     * @return Owner UUID, or null if not registered
     */
    public UUID getNodeOwner(String nodeId) {
        return nodeOwnerMap.get(nodeId);
    }

    /**
     * Returns the number of entanglement connections for a given node.
     * @param nodeId Node ID to query
     * @return Count of connected nodes
     */
    public int getEntanglementCount(String nodeId) {
        Set<String> entangled = entanglementMap.get(nodeId);
        return entangled != null ? entangled.size() : 0;
    }

    /**
     * Gets the world name where a quantum node is placed.
     * @param nodeId Node ID to look up
     * @return World name, or null if not registered
     */
    public String getNodeWorld(String nodeId) {
        return nodeWorldMap.get(nodeId);
    }

    /**
     * Checks if two nodes are in different worlds.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return true if nodes are in different worlds
     */
    public boolean isCrossWorld(String nodeId1, String nodeId2) {
        String world1 = nodeWorldMap.get(nodeId1);
        String world2 = nodeWorldMap.get(nodeId2);
        if (world1 == null || world2 == null) {
            // When either world is unknown, the pair is treated as same-world and gets no
            // cross-world multiplier.
            return false; // Can't determine, assume same world
        }
        return !world1.equals(world2);
    }

    /**
     * Gets the health value of an entanglement connection.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return Health value (0-100), default 100
     */
    public double getEntanglementHealth(String nodeId1, String nodeId2) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        // A pair with no recorded health counts as full. This includes pairs that were never
        // entangled.
        return entanglementHealth.getOrDefault(pairKey, 100.0);
    }

    /**
     * Sets the health value of an entanglement connection.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @param health Health value (0-100)
     */
    public void setEntanglementHealth(String nodeId1, String nodeId2, double health) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        // Health is clamped to 0..100. For example, 130 becomes 100 and -5 becomes 0.
        health = Math.max(0, Math.min(100, health));
        entanglementHealth.put(pairKey, health);
        saveEntanglementHealthToDatabase(nodeId1, nodeId2, health);
    }

    private void saveEntanglementHealthToDatabase(String nodeId1, String nodeId2, double health) {
        plugin.getDataManager().executeAsync(() -> {
            String a = nodeId1.compareTo(nodeId2) < 0 ? nodeId1 : nodeId2;
            String b = nodeId1.compareTo(nodeId2) < 0 ? nodeId2 : nodeId1;

            // This writes JSON like {"health":75.0}, the shape loadEntanglementsFromDatabase reads
            // back.
            String data = gson.toJson(Map.of("health", health));

            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                    "UPDATE network_topology SET data = ? WHERE device_a_id = ? AND device_b_id = ? AND connection_type = 'QUANTUM_ENTANGLEMENT'")) {
                stmt.setString(1, data);
                stmt.setString(2, a);
                stmt.setString(3, b);
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save entanglement health", e);
            }
        });
    }

    /**
     * Processes decoherence for all active entanglements.
     * Called periodically by DecoherenceTask.
     */
    public void processDecoherence() {
        Set<String> toRemove = new HashSet<>();

        for (Map.Entry<String, Set<String>> entry : entanglementMap.entrySet()) {
            String nodeId1 = entry.getKey();
            for (String nodeId2 : entry.getValue()) {
                // Skip if we already processed this pair (smaller ID first)
                if (nodeId1.compareTo(nodeId2) > 0) {
                    continue;
                }

                String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
                double health = entanglementHealth.getOrDefault(pairKey, 100.0);

                // Calculate decoherence rate (cross-world increases decoherence)
                double rate = decoherenceRate;
                if (isCrossWorld(nodeId1, nodeId2)) {
                    rate *= crossWorldMultiplier;
                }

                // Apply decoherence
                health -= rate;
                // Per-tick decay is kept only in memory. The stored value changes only through
                // setEntanglementHealth, so a reload restores the last persisted health.
                entanglementHealth.put(pairKey, health);

                // Check for low health warning
                if (health <= warningThreshold && health + rate > warningThreshold && health > 0) {
                    notifyDecoherenceWarning(nodeId1, nodeId2, health);
                }

                // Check for entanglement break
                if (health <= 0) {
                    // Breaking is deferred until after the loop, so the partner sets being
                    // iterated are not changed mid-pass.
                    toRemove.add(pairKey);
                }
            }
        }

        // Remove fully decohered entanglements
        for (String pairKey : toRemove) {
            // Extract node IDs and remove
            String[] parts = pairKey.split("->");
            if (parts.length == 2) {
                breakEntanglement(parts[0], parts[1]);
            }
        }
    }

    /**
     * Notifies players when an entanglement is at risk of breaking.
     */
    private void notifyDecoherenceWarning(String nodeId1, String nodeId2, double health) {
        UUID owner1 = nodeOwnerMap.get(nodeId1);
        UUID owner2 = nodeOwnerMap.get(nodeId2);

        // Health is shown with one decimal. For example, 19.96 prints as "20.0".
        String warning = plugin.getLanguageManager().getString(
            "warning.quantum.health_low",
            String.format("%.1f", health)
        );

        // Play warning sound and particles at node locations
        Block node1 = deviceValidationHelper.getAndValidateDevice(nodeId1, "quantum");
        Block node2 = deviceValidationHelper.getAndValidateDevice(nodeId2, "quantum");
        SoundManager sndMgr = plugin.getSoundManager();
        ParticleManager prtMgr = plugin.getParticleManager();
        if (node1 != null && sndMgr != null) {
            sndMgr.playQuantumDecoherenceWarning(node1.getLocation());
        }
        if (node1 != null && prtMgr != null) {
            prtMgr.showQuantumDecoherenceWarning(node1.getLocation());
        }
        if (node2 != null && sndMgr != null) {
            sndMgr.playQuantumDecoherenceWarning(node2.getLocation());
        }
        if (node2 != null && prtMgr != null) {
            prtMgr.showQuantumDecoherenceWarning(node2.getLocation());
        }

        if (owner1 != null) {
            Player p1 = org.bukkit.Bukkit.getPlayer(owner1);
            if (p1 != null && p1.isOnline()) {
                ErrorMessageHelper.sendWarning(p1, warning);
            }
        }

        // A player who owns both nodes gets one warning, not two.
        if (owner2 != null && !owner2.equals(owner1)) {
            Player p2 = org.bukkit.Bukkit.getPlayer(owner2);
            if (p2 != null && p2.isOnline()) {
                ErrorMessageHelper.sendWarning(p2, warning);
            }
        }
    }

    /**
     * Breaks an entanglement due to full decoherence.
     */
    private void breakEntanglement(String nodeId1, String nodeId2) {
        // Play entanglement break sound at both node locations
        Block node1 = deviceValidationHelper.getAndValidateDevice(nodeId1, "quantum");
        Block node2 = deviceValidationHelper.getAndValidateDevice(nodeId2, "quantum");
        SoundManager sndMgr = plugin.getSoundManager();
        if (node1 != null && sndMgr != null) {
            sndMgr.playQuantumEntanglementBreak(node1.getLocation());
        }
        if (node2 != null && sndMgr != null) {
            sndMgr.playQuantumEntanglementBreak(node2.getLocation());
        }

        // This also deletes the database row. The health and cooldown entries are dropped right
        // after, so a new entanglement of the same pair starts clean.
        removeEntanglement(nodeId1, nodeId2);
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        entanglementHealth.remove(pairKey);
        lastMaintenanceTime.remove(pairKey);

        // Notify players of entanglement break
        UUID owner1 = nodeOwnerMap.get(nodeId1);
        UUID owner2 = nodeOwnerMap.get(nodeId2);

        if (owner1 != null) {
            Player p1 = org.bukkit.Bukkit.getPlayer(owner1);
            if (p1 != null && p1.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(p1, "error.quantum.decoherence");
            }
        }

        // A player who owns both nodes gets one break notice.
        if (owner2 != null && !owner2.equals(owner1)) {
            Player p2 = org.bukkit.Bukkit.getPlayer(owner2);
            if (p2 != null && p2.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(p2, "error.quantum.decoherence");
            }
        }
    }

    /**
     * Checks if maintenance can be performed on an entanglement.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return true if maintenance cooldown has expired
     */
    public boolean canMaintain(String nodeId1, String nodeId2) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        Long lastTime = lastMaintenanceTime.get(pairKey);
        if (lastTime == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Convert cooldown from ticks to milliseconds (1 tick = 50ms)
        return (now - lastTime) >= (maintenanceCooldown * 50);
    }

    /**
     * Gets the remaining cooldown time for maintenance.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return Remaining cooldown in milliseconds, or 0 if no cooldown
     */
    public long getMaintenanceCooldownRemaining(String nodeId1, String nodeId2) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        Long lastTime = lastMaintenanceTime.get(pairKey);
        if (lastTime == null) {
            return 0L;
        }
        // Convert cooldown from ticks to milliseconds (1 tick = 50ms)
        long cooldownMs = maintenanceCooldown * 50;
        long elapsed = System.currentTimeMillis() - lastTime;
        // With the default 300,000 ms cooldown and 120,000 ms elapsed, this returns 180,000. It
        // never goes below 0.
        return Math.max(0L, cooldownMs - elapsed);
    }

    /**
     * Performs maintenance on an entanglement.
     * Consumes maintenance materials and restores health.
     * @param player Player performing maintenance
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return true if maintenance was successful
     */
    public boolean performMaintenance(Player player, String nodeId1, String nodeId2) {
        // Check cooldown
        if (!canMaintain(nodeId1, nodeId2)) {
            // Both checks run before anything is consumed, so a refusal leaves the inventory,
            // health and cooldown untouched.
            return false;
        }

        // Check materials
        if (!hasMaintenanceMaterials(player)) {
            return false;
        }

        // Consume materials
        consumeMaintenanceMaterials(player);

        // Restore health
        double currentHealth = getEntanglementHealth(nodeId1, nodeId2);
        // For example, 90 plus the default 25 is capped at 100. Any excess restore is lost.
        double newHealth = Math.min(100.0, currentHealth + maintenanceRestoreAmount);
        // This path persists the new health, unlike per-tick decay.
        setEntanglementHealth(nodeId1, nodeId2, newHealth);

        // Record maintenance time
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        // The cooldown starts only after a successful maintenance. A pair with no entry can be
        // maintained at once.
        lastMaintenanceTime.put(pairKey, System.currentTimeMillis());

        return true;
    }

    /**
     * Checks if player has all required maintenance materials.
     * @param player Player to check
     * @return true if player has all materials
     */
    public boolean hasMaintenanceMaterials(Player player) {
        for (ItemStack required : maintenanceMaterials) {
            // Every configured stack must be present in full before any are taken. This keeps
            // consumption from removing only part of the set.
            if (!player.getInventory().containsAtLeast(required, required.getAmount())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes maintenance materials from player inventory.
     * @param player Player to consume from
     */
    private void consumeMaintenanceMaterials(Player player) {
        for (ItemStack required : maintenanceMaterials) {
            // A copy is handed to the inventory, so the shared configured stack is not passed on
            // and keeps its amount.
            player.getInventory().removeItem(required.clone());
        }
    }

    /**
     * Gets the list of required maintenance materials.
     * @return Unmodifiable list of ItemStacks
     */
    public List<ItemStack> getMaintenanceMaterials() {
        return Collections.unmodifiableList(maintenanceMaterials);
    }

    /**
     * Finds the best relay path between two nodes using BFS.
     * Returns direct path if nodes are directly entangled, otherwise finds relay route.
     * @param sourceNodeId Source node ID
     * @param targetNodeId Target node ID
     * @return RelayPathResult containing path information
     */
    public RelayPathResult findRelayPath(String sourceNodeId, String targetNodeId) {
        // Check direct entanglement first
        if (areNodesEntangled(sourceNodeId, targetNodeId)) {
            double health = getEntanglementHealth(sourceNodeId, targetNodeId);
            return RelayPathResult.direct(sourceNodeId, targetNodeId, health);
        }

        // BFS to find shortest path
        Queue<List<String>> queue = new LinkedList<>();
        Set<String> visited = new HashSet<>();

        // Nodes are marked visited when enqueued, so each node enters the queue at most once. The
        // first path found therefore has the fewest hops.
        queue.add(List.of(sourceNodeId));
        visited.add(sourceNodeId);

        while (!queue.isEmpty()) {
            List<String> path = queue.poll();
            String current = path.get(path.size() - 1);

            // Check max hops limit
            if (path.size() > MAX_RELAY_HOPS + 1) {
                continue;
            }

            Set<String> neighbors = entanglementMap.get(current);
            if (neighbors == null) {
                continue;
            }

            for (String neighbor : neighbors) {
                if (visited.contains(neighbor)) {
                    continue;
                }

                List<String> newPath = new ArrayList<>(path);
                newPath.add(neighbor);

                // The target is tested when discovered rather than when dequeued, so the search
                // returns as soon as any shortest path reaches it.
                if (neighbor.equals(targetNodeId)) {
                    // Found path to target
                    double minHealth = 100.0;
                    for (int i = 0; i < newPath.size() - 1; i++) {
                        double h = getEntanglementHealth(newPath.get(i), newPath.get(i + 1));
                        minHealth = Math.min(minHealth, h);
                    }
                    // The delay counts only intermediate relays. A path of A, B, C has one relay,
                    // so the delay is 10; a direct path never reaches here.
                    int delay = (newPath.size() - 2) * RELAY_DELAY_PER_HOP;
                    return new RelayPathResult(newPath, minHealth, delay, false);
                }

                visited.add(neighbor);
                queue.add(newPath);
            }
        }

        return RelayPathResult.invalid();
    }

    /**
     * Starts an entanglement establishment process.
     * Uses gradual progress with sound/particle effects at every 10% of the duration.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @param initiator Player initiating the entanglement
     * @return EntanglementTask if started, null if already in progress or already entangled
     */
    public EntanglementTask startEntanglement(String nodeId1, String nodeId2, Player initiator) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);

        // Check if already in progress
        if (pendingEntanglements.containsKey(pairKey)) {
            return null;
        }

        // Check if already entangled
        if (areNodesEntangled(nodeId1, nodeId2)) {
            return null;
        }

        EntanglementTask task = new EntanglementTask(nodeId1, nodeId2, initiator.getUniqueId(), entanglementTime);
        task.setStatus(EntanglementTask.EntanglementStatus.IN_PROGRESS);
        // The task is registered before any callback is scheduled, so the progress and completion
        // callbacks can find it by pair key.
        pendingEntanglements.put(pairKey, task);

        // Get node blocks for sound/particle effects
        Block node1 = deviceValidationHelper.getAndValidateDevice(nodeId1, "quantum");
        Block node2 = deviceValidationHelper.getAndValidateDevice(nodeId2, "quantum");

        // Calculate tick intervals for 10% progress intervals
        // entanglementTime is in milliseconds, convert to ticks (1 tick = 50ms)
        long totalTicks = entanglementTime / 50;
        int progressIntervals = 10; // 10%, 20%, ..., 100%
        long intervalTicks = totalTicks / progressIntervals;

        // Schedule progress at 10% intervals
        for (int i = 1; i <= progressIntervals; i++) {
            final int progress = i * 10;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                EntanglementTask currentTask = pendingEntanglements.get(pairKey);
                // Each progress callback re-reads the pending map. After a cancel or completion
                // removes the task, the remaining steps play nothing.
                if (currentTask != null && currentTask.getStatus() == EntanglementTask.EntanglementStatus.IN_PROGRESS) {
                    // Play progress sound and particles at both node locations
                    SoundManager sndMgr = plugin.getSoundManager();
                    ParticleManager prtMgr = plugin.getParticleManager();
                    if (node1 != null && sndMgr != null) {
                        sndMgr.playQuantumEntanglementProgress(node1.getLocation());
                    }
                    if (node1 != null && prtMgr != null) {
                        prtMgr.showQuantumEntanglementProgress(node1.getLocation(), progress);
                    }
                    if (node2 != null && sndMgr != null) {
                        sndMgr.playQuantumEntanglementProgress(node2.getLocation());
                    }
                    if (node2 != null && prtMgr != null) {
                        prtMgr.showQuantumEntanglementProgress(node2.getLocation(), progress);
                    }
                }
            }, intervalTicks * i);
        }

        // Schedule completion after all intervals complete
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (pendingEntanglements.get(pairKey) == task) {
                completeEntanglement(pairKey);
            }
        }, totalTicks);

        return task;
    }

    /**
     * Completes the entanglement process after the full duration.
     * @param pairKey The pair key of the entanglement task
     */
    private void completeEntanglement(String pairKey) {
        // Removing the task first means a later cancel finds nothing to cancel, and a repeated
        // completion returns early.
        EntanglementTask task = pendingEntanglements.remove(pairKey);
        if (task == null) {
            return;
        }

        // A task cancelled after this method has removed it from the map would still be seen here.
        // Completion honours the flag rather than relying only on map membership.
        if (task.getStatus() == EntanglementTask.EntanglementStatus.CANCELLED) {
            return;
        }

        task.setStatus(EntanglementTask.EntanglementStatus.COMPLETED);
        establishEntanglement(task.getNodeId1(), task.getNodeId2());

        // Initialize health
        entanglementHealth.put(pairKey, 100.0);

        // Get node blocks for success effects
        Block node1 = deviceValidationHelper.getAndValidateDevice(task.getNodeId1(), "quantum");
        Block node2 = deviceValidationHelper.getAndValidateDevice(task.getNodeId2(), "quantum");

        org.bukkit.Location loc1 = node1 != null ? node1.getLocation() : null;
        org.bukkit.Location loc2 = node2 != null ? node2.getLocation() : null;

        // Play success sound and particles
        SoundManager sndMgr = plugin.getSoundManager();
        ParticleManager prtMgr = plugin.getParticleManager();
        if (loc1 != null && sndMgr != null) {
            sndMgr.playQuantumEntanglementSuccess(loc1);
        }
        if (loc2 != null && sndMgr != null) {
            sndMgr.playQuantumEntanglementSuccess(loc2);
        }
        if (prtMgr != null) {
            prtMgr.showQuantumEntanglementSuccess(loc1, loc2);
        }

        // Notify initiator
        Player initiator = Bukkit.getPlayer(task.getInitiator());
        if (initiator != null && initiator.isOnline()) {
            ErrorMessageHelper.sendLocalizedSuccess(initiator, "success.quantum.entanglement_established");

            // Grant stage4/establish_entanglement advancement
            AdvancementManager advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                advManager.grantAndCheckStage(initiator, "stage4/establish_entanglement");
            }
        }
    }

    /**
     * Cancels an in-progress entanglement.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return true if task was cancelled
     */
    public boolean cancelEntanglement(String nodeId1, String nodeId2) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        EntanglementTask task = pendingEntanglements.get(pairKey);
        if (task == null) {
            return false;
        }

        // The status is flagged before removal, so callers holding the returned task object see
        // CANCELLED.
        task.setStatus(EntanglementTask.EntanglementStatus.CANCELLED);
        pendingEntanglements.remove(pairKey);
        return true;
    }

    /**
     * Gets the pending entanglement task for a node pair.
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return EntanglementTask if in progress, null otherwise
     */
    public EntanglementTask getEntanglementTask(String nodeId1, String nodeId2) {
        String pairKey = getEntanglementPairKey(nodeId1, nodeId2);
        return pendingEntanglements.get(pairKey);
    }

    /**
     * Checks if a node has any pending entanglement tasks.
     * @param nodeId Node ID to check
     * @return true if there are pending tasks involving this node
     */
    public boolean hasPendingEntanglement(String nodeId) {
        for (EntanglementTask task : pendingEntanglements.values()) {
            if (task.involvesNode(nodeId)) {
                return true;
            }
        }
        return false;
    }
}
