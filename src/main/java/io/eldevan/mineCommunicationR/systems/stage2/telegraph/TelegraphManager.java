package io.eldevan.mineCommunicationR.systems.stage2.telegraph;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.network.BasicNetworkNode;
import io.eldevan.mineCommunicationR.core.network.CableNetwork;
import io.eldevan.mineCommunicationR.core.network.NetworkNode;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Telegraph system manager
 * Handles telegraph station logic, cable network communication, signal attenuation,
 * collision detection, cable damage, and maintenance mechanics
 */
public class TelegraphManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final CableNetwork cableNetwork;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;
    
    private final double signalAttenuation;

    /**
     * Modulation levels for telegraph stations
     * Each level has its own set of parameters for signal distortion and maintenance
     */
    public enum ModulationLevel {
  //    (status )  (Distortion ratio)  (Maintain Interval)
        OFF("OFF", 0.0, 1.0),
        LOW("LOW", 0.3, 0.8),
        MEDIUM("MEDIUM", 0.6, 0.6),
        HIGH("HIGH", 0.9, 0.4);

        /**
         * This string is what setModulationLevel stores. If a constant's string is changed,
         * stations saved under the old value read back as OFF.
         */
        private final String name;
        private final double reduction;
        private final double maintenanceMultiplier;

        ModulationLevel(String name, double reduction, double maintenanceMultiplier) {
            this.name = name;
            this.reduction = reduction;
            this.maintenanceMultiplier = maintenanceMultiplier;
        }

        public String getName() {
            return name;
        }

        public double getReduction() {
            return reduction;
        }

        public double getMaintenanceMultiplier() {
            return maintenanceMultiplier;
        }

        /**
         * The match on the stored name is case-insensitive. Any unknown name, including null,
         * falls back to OFF.
         */
        public static ModulationLevel fromString(String name) {
            for (ModulationLevel level : values()) {
                if (level.name.equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return OFF;
        }
    }

    private final Random random = new Random();
    
    // Modulation level configuration
    private final double modulationReductionLow;
    private final double modulationReductionMedium;
    private final double modulationReductionHigh;
    private final double modulationMaintenancePenaltyLow;
    private final double modulationMaintenancePenaltyMedium;
    private final double modulationMaintenancePenaltyHigh;
    
    private final double healthDamagePerMessage;
    private final double cableDamageChance;
    private final int copperIngotRepairAmount;
    private final double signalSpeed;
    private final double powerConsumption;
    private final double receivePowerConsumption;

    /**
     * Creates a new telegraph manager
     *
     * @param plugin The plugin instance
     */
    public TelegraphManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.cableNetwork = plugin.getNetworkManager().getCableNetwork();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        
        // Load configuration
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.signalAttenuation = config.getDouble("systems.telegraph.signal_attenuation", 0.01);
        
        // Modulation level parameters
        this.modulationReductionLow = config.getDouble("systems.telegraph.modulation_reduction_low", 0.3);
        this.modulationReductionMedium = config.getDouble("systems.telegraph.modulation_reduction_medium", 0.6);
        this.modulationReductionHigh = config.getDouble("systems.telegraph.modulation_reduction_high", 0.9);
        this.modulationMaintenancePenaltyLow = config.getDouble("systems.telegraph.modulation_maintenance_penalty_low", 0.2);
        this.modulationMaintenancePenaltyMedium = config.getDouble("systems.telegraph.modulation_maintenance_penalty_medium", 0.4);
        this.modulationMaintenancePenaltyHigh = config.getDouble("systems.telegraph.modulation_maintenance_penalty_high", 0.6);
        
        this.healthDamagePerMessage = config.getDouble("systems.telegraph.health_damage_per_message", 2.0);
        this.cableDamageChance = config.getDouble("systems.telegraph.cable_damage_chance", 0.02);
        this.copperIngotRepairAmount = config.getInt("systems.telegraph.copper_ingot_repair_amount", 20);
        this.signalSpeed = config.getDouble("systems.telegraph.signal_speed", 10.0);
        this.powerConsumption = config.getDouble("systems.telegraph.power_consumption", 5.0);
        this.receivePowerConsumption = config.getDouble("systems.telegraph.receive_power_consumption", 2.0);
    }

    /**
     * Check if a player has a telegraph station
     * 
     * @param player The player
     * @return true if telegraph station found
     */
    public boolean hasTelegraphStation(Player player) {
        List<Block> stations = deviceFinder.findPlayerDevices(player, "telegraph");
        return !stations.isEmpty();
    }

    /**
     * Send a message via telegraph station
     * 
     * @param message The message to send
     * @return true if send was initiated successfully
     */
    public boolean sendMessage(Message message) {
        // Get sender player
        Player sender = plugin.getServer().getPlayer(message.getSender());
        if (sender == null) {
            return false;
        }
        
        // Get sender's telegraph station
        Block senderStation = deviceValidationHelper.getAndValidateDevice(
            message.getDeviceId(), "telegraph");
        if (senderStation == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.telegraph.invalid_device");
            return false;
        }
        
        // Check station health
        double health = getHealth(senderStation);
        // Health is checked before power is drawn, so a worn-out station fails without consuming
        // network power.
        if (health <= 0) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.telegraph.device_damaged");
            return false;
        }
        
        // Generate sender device ID
        String senderId = deviceFinder.generateDeviceId(senderStation);
        
        // Check sender network power
        if (!plugin.getPowerService().consumePower(senderId, powerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.telegraph.no_power");
            return false;
        }
        
        // Scan cable network to find all connected telegraph stations
        CableNetwork.ScanResult scanResult = cableNetwork.scanCableNetwork(
            senderStation.getLocation(), senderId);
        
        List<String> receiverNodeIds = scanResult.getTargetNodeIds();
        
        // No connected stations found
        if (receiverNodeIds.isEmpty()) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.telegraph.not_connected");
            return false;
        }
        
        // The sending station joins the cable network with the stations it reaches, so
        // transmissions are grouped per connected line.
        if (!cableNetwork.hasNode(senderId)) {
            cableNetwork.addNode(new BasicNetworkNode(senderId, senderStation.getLocation(),
                NetworkNode.NodeType.TELEGRAPH_STATION));
        }
        cableNetwork.applyScannedConnections(senderId, scanResult);
        
        // Grant lay_cable advancement
        AdvancementManager advManager = plugin.getAdvancementManager();
        // Advancements are granted only when the manager exists. lay_cable is granted once at
        // least one station is reached, ahead of send_telegram at the end.
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage2/lay_cable");
        }
        
        // Calculate maximum distance using actual path length
        double maxDistance = 0;
        for (String targetId : receiverNodeIds) {
            // Get actual path length from scan result
            List<Location> path = scanResult.getPathTo(senderId, targetId);
            if (path != null && !path.isEmpty()) {
                // Distance is the number of cable locations on the path, not a straight-line
                // distance between blocks.
                double pathDistance = path.size();
                if (pathDistance > maxDistance) {
                    maxDistance = pathDistance;
                }
            }
        }
        
        // Serialize message content to string
        String messageText = MiniMessage.miniMessage().serialize(message.getContent());
        
        // Start transmission and check for collision
        long transmissionDuration = 40L;
        // 40 ticks is two seconds of server time.
        CableNetwork.TransmissionResult transmissionResult = 
            cableNetwork.startTransmission(senderId, messageText, transmissionDuration);
        
        // Check for collision or loop
        boolean hasLoop = scanResult.hasLoop();
        // A loop counts as a collision. This drives the collision sound and the content branch
        // below.
        boolean hasCollision = transmissionResult.hasCollision() || hasLoop;
        
        // Get sender modulation level
        ModulationLevel senderModulation = getModulationLevel(senderStation);
        double senderModulationReduction = getModulationReduction(senderModulation);
        
        // Damage sender station health
        double newHealth = Math.max(0, health - healthDamagePerMessage);
        setHealth(senderStation, newHealth);
        
        // Notify sender of low health (but don't store it as a message)
        if (newHealth <= 20 && newHealth > 0) {
            // The warning fires only for health in (0, 20]. A station that just hit 0 gets no
            // warning here, and its next send fails the health check.
            ErrorMessageHelper.sendLocalizedWarning(sender, "warning.telegraph.health_low", 
                String.valueOf((int)newHealth));
        }
        
        if (hasLoop) {
            // Damage receiver stations for loop
            double loopDamage = healthDamagePerMessage * 3.0;
            // Loop damage is three times the per-message damage (6 with the default 2.0). It hits
            // every reached station, while the sender only takes the normal damage above.
            for (String receiverNodeId : receiverNodeIds) {
                Block receiverStation = findStationByNodeId(receiverNodeId);
                if (receiverStation != null) {
                    double receiverHealth = getHealth(receiverStation);
                    double newReceiverHealth = Math.max(0, receiverHealth - loopDamage);
                    setHealth(receiverStation, newReceiverHealth);
                }
            }
        }
        
        // Calculate cable damage (increased if loop present)
        // First, collect all cables to damage (randomly select one per connection)
        List<Location> damagedCables = new ArrayList<>();
        // With the default 0.02, a loop raises the per-path chance to 0.2. The 0.8 cap only takes
        // effect once the base chance reaches 0.08.
        double effectiveDamageChance = hasLoop ? Math.min(0.8, cableDamageChance * 10.0) : cableDamageChance;
        
        // Damage cables randomly (one random cable per connection path)
        for (List<Location> cablePath : scanResult.getConnections().values()) {
            if (!cablePath.isEmpty() && random.nextDouble() < effectiveDamageChance) {
                // The isEmpty guard is required because nextInt needs a positive bound.
                int damageIndex = random.nextInt(cablePath.size());
                damagedCables.add(cablePath.get(damageIndex));
            }
        }
        
        // Loop damage: randomly damage cables at loop locations
        if (hasLoop) {
            // Each loop location is added with probability 0.5, independently of the per-path
            // draws above, so one send can mark several cables.
            for (Location loopLoc : scanResult.getLoopLocations()) {
                if (random.nextDouble() < 0.5) { // 50% chance for loop cables
                    damagedCables.add(loopLoc);
                }
            }
        }
        
        final Component originalContent = message.getContent();
        final List<String> collidedMsgs = transmissionResult.getCollidedMessages();
        
        // Play send sound at sender station
        plugin.getSoundManager().playTelegraphSendSound(senderStation.getLocation());
        
        // Play collision sound if collision or loop detected
        if (hasCollision) {
            plugin.getSoundManager().playTelegraphCollisionSound(senderStation.getLocation());
        }
        
        // Collect all receiver locations for sound effects
        List<Location> receiverLocations = new ArrayList<>();
        for (String receiverNodeId : receiverNodeIds) {
            List<Location> path = scanResult.getPathTo(senderId, receiverNodeId);
            if (path != null && !path.isEmpty()) {
                // Get the last cable location before the receiver station
                Location lastCable = path.get(path.size() - 1);
                receiverLocations.add(lastCable);
            }
        }
        
        // Calculate delivery delay based on distance (ticks)
        double ticksPerBlock = 20.0 / signalSpeed;
        // Bukkit runs 20 ticks per second, so signalSpeed is blocks per second. At the default 10,
        // ticksPerBlock is 2 and a 15-cable path delays delivery by 30 ticks.
        long maxDelay = (long) (maxDistance * ticksPerBlock);
        
        // Play transmission sound from sender to all receivers
        plugin.getSoundManager().playTelegraphTransmission(senderStation.getLocation(), receiverLocations, maxDelay);
        
        // Show cable transmission particles
        // All transmissions (normal, collision, loop) should show particles
        int particleSpeed = Math.max(1, (int) ticksPerBlock);
        // The cast truncates and the floor keeps the speed at least 1. For example, a signal speed
        // of 30 gives about 0.67 ticks per block, which is shown as 1.
        for (List<Location> cablePath : scanResult.getConnections().values()) {
            plugin.getParticleManager().showCableTransmission(cablePath, Color.ORANGE, particleSpeed);
        }
        
        // Deliver message to each receiver with a distance-based delay
        for (String receiverNodeId : receiverNodeIds) {
            // Calculate distance to this specific receiver (actual path length)
            List<Location> path = scanResult.getPathTo(senderId, receiverNodeId);
            // A receiver without a path falls back to the longest distance, which keeps its delay
            // within maxDelay.
            double pathDistance = path != null ? path.size() : maxDistance;
            
            // Calculate delivery delay based on distance (ticks)
            // ticksPerBlock is already calculated above
            long receiverDelay = (long) (pathDistance * ticksPerBlock);
            
            // Calculate signal attenuation based on distance
            double attenuation = 1.0 - (pathDistance * signalAttenuation);
            // Path length is counted in cable locations. With the default 0.01 per cable, 15
            // cables give 0.85, and the 0.1 floor is reached at 90 cables.
            attenuation = Math.max(0.1, attenuation); // Minimum 10% signal strength
            
            // Apply loop attenuation
            if (hasLoop) {
                // This is applied after the floor, so a looped signal can drop as low as 0.1 * 0.3
                // = 0.03.
                attenuation *= 0.3; // Heavy attenuation, only 30% signal strength remains
            }
            
            // Apply sender's modulation to attenuation
            double afterSenderMod = MessageDistortionService.applyModulation(attenuation, senderModulationReduction);
            
            // Get receiver modulation level for this path
            Block receiverStation = findStationByNodeId(receiverNodeId);
            double receiverModReduction = 0.0; // Default: OFF (no reduction)
            if (receiverStation != null) {
                ModulationLevel receiverModulation = getModulationLevel(receiverStation);
                receiverModReduction = getModulationReduction(receiverModulation);
            }
            
            // Apply receiver's modulation to final attenuation
            double finalAttenuation = MessageDistortionService.applyModulation(afterSenderMod, receiverModReduction);
            
            // Apply collision or loop message
            Component finalContent;
            // hasCollision also covers loops. A loop with no competing messages degrades this
            // sender's own text. Otherwise the output is built only from the collided messages and
            // the sender's modulation, not from finalAttenuation.
            if (hasCollision) {
                // Check if this is a loop interference (no other messages) or regular collision
                if (hasLoop && collidedMsgs.isEmpty()) {
                    // Loop interference - original content is degraded
                    finalContent = createLoopInterferenceMessage(originalContent, finalAttenuation);
                } else {
                    // Normal collision - messages are mixed together
                    finalContent = createCollisionMessage(collidedMsgs, senderModulationReduction);
                }
            } else {
                finalContent = applyAttenuation(originalContent, finalAttenuation);
            }
            
            // Store message at receiver station with distance-based delay and distorted content
            // Each receiver gets one copy of the message
            // Only deliver if receiver network has power
            if (!plugin.getPowerService().consumePower(receiverNodeId, receivePowerConsumption)) {
                continue; // Skip this receiver if network has no power
            }
            
            // Each copy lands in the receiver station's mailbox after its own delay, so nearer
            // stations receive first.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Message stationMessage = Message.create(
                    message.getSender(),
                    null, // Station mailbox doesn't have a specific receiver
                    finalContent,
                    message.getSystemType(),
                    message.getEncryptionLevel(),
                    senderId, // Sender station device ID
                    receiverNodeId // Receiver station device ID
                );
                
                messageStorageService.storeMessage(stationMessage);
            }, receiverDelay);
        }
        
        // Apply cable damage after transmission using randomly selected cables
        if (!damagedCables.isEmpty()) {
            // This runs 10 ticks after the slowest delivery, because no receiver delay exceeds
            // maxDelay. That way cables are removed only after every copy is stored. Each block is
            // rechecked because it may have changed during the delay. A location picked twice,
            // such as a path cable that is also a loop location, is removed and counted once.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                int actualDamaged = 0;
                for (Location cableLoc : damagedCables) {
                    Block cableBlock = cableLoc.getBlock();
                    if (isCableBlock(cableBlock)) {
                        cableBlock.setType(Material.AIR);
                        
                        // Play cable damage sound
                        plugin.getSoundManager().playCableDamageSound(cableLoc);
                        
                        actualDamaged++;
                    }
                }
                
                if (actualDamaged > 0) {
                    ErrorMessageHelper.sendLocalizedWarning(sender, "warning.telegraph.cable_damaged", 
                        String.valueOf(actualDamaged));
                }
            }, maxDelay + 10L);
        }
        
        // Notify sender
        if (hasLoop) {
            ErrorMessageHelper.sendLocalizedWarning(sender, "warning.telegraph.loop_detected");
        } else if (hasCollision) {
            // Loop takes precedence over collision in the notice, since every loop is also a
            // collision.
            ErrorMessageHelper.sendLocalizedWarning(sender, "warning.telegraph.collision");
        } else {
            ErrorMessageHelper.sendLocalizedSuccess(sender, "success.telegraph.sent", 
                String.valueOf(receiverNodeIds.size()));
        }
        
        // Grant send_telegram advancement
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage2/send_telegram");
        }
        
        // true means the transmission started. Deliveries happen later and are skipped for
        // receivers whose network has no power.
        return true;
    }

    /**
     * Apply signal attenuation to message content using the probability-based distortion model
     * 
     * @param content Original message content
     * @param attenuationFactor Signal strength (0.0-1.0)
     * @return Distorted message content
     */
    private Component applyAttenuation(Component content, double attenuationFactor) {
        return MessageDistortionService.applyDistortion(
            content,
            1.0 - attenuationFactor,
            MessageDistortionService.DistortionType.PROBABILITY_BASED
        );
    }

    /**
     * Check if two players are connected via telegraph network
     * 
     * @param sender First player
     * @param receiver Second player
     * @return true if both have connected telegraph stations
     */
    public boolean isConnected(Player sender, Player receiver) {
        // Each station must lie within 50 blocks of its player. Only the nearest station is used,
        // even if another nearby station is connected.
        Block senderStation = deviceFinder.findNearestDevice(
            sender.getLocation(), "telegraph", 50.0);
        Block receiverStation = deviceFinder.findNearestDevice(
            receiver.getLocation(), "telegraph", 50.0);
        
        if (senderStation == null || receiverStation == null) {
            return false;
        }
        
        String senderId = deviceFinder.generateDeviceId(senderStation);
        String receiverId = deviceFinder.generateDeviceId(receiverStation);
        
        CableNetwork.ScanResult scanResult = 
            cableNetwork.scanCableNetwork(senderStation.getLocation(), senderId);
        
        // Connected means the receiver's id appears among the targets found by scanning from the
        // sender's station.
        return scanResult.getTargetNodeIds().contains(receiverId);
    }

    /**
     * Check if a block is a telegraph station
     * 
     * @param block The block to check
     * @return true if block is a telegraph station
     */
    public boolean isTelegraphStation(Block block) {
        return deviceValidationHelper.isDeviceOfType(block, "telegraph");
    }

    /**
     * Set modulation level for a telegraph station
     * 
     * @param station The telegraph station block
     * @param level The modulation level
     */
    public void setModulationLevel(Block station, ModulationLevel level) {
        // Blocks without a tile state cannot hold persistent data, so the call does nothing for
        // them.
        if (!(station.getState() instanceof TileState tileState)) {
            return;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        NamespacedKey key = pdcManager.getKeys().telegraphModulationLevel();
        pdc.set(key, PersistentDataType.STRING, level.getName());
        tileState.update();
    }

    /**
     * Get modulation level for a telegraph station
     * 
     * @param station The telegraph station block
     * @return The modulation level
     */
    public ModulationLevel getModulationLevel(Block station) {
        // Stations without a tile state or without a stored level read as OFF.
        if (!(station.getState() instanceof TileState tileState)) {
            return ModulationLevel.OFF;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        NamespacedKey key = pdcManager.getKeys().telegraphModulationLevel();
        String levelName = pdc.get(key, PersistentDataType.STRING);
        
        if (levelName == null) {
            return ModulationLevel.OFF;
        }
        
        return ModulationLevel.fromString(levelName);
    }

    /**
     * Get modulation reduction rate for a level
     * 
     * @param level The modulation level
     * @return The reduction rate (0.0-1.0)
     */
    private double getModulationReduction(ModulationLevel level) {
        // Reduction rates come from the config, not from the enum's own reduction values. OFF is
        // always 0.
        return switch (level) {
            case OFF -> 0.0;
            case LOW -> modulationReductionLow;
            case MEDIUM -> modulationReductionMedium;
            case HIGH -> modulationReductionHigh;
        };
    }

    /**
     * Get maintenance interval multiplier for a modulation level
     * 
     * @param station The telegraph station block
     * @return The maintenance interval multiplier (lower = faster maintenance needed)
     */
    public double getMaintenanceIntervalMultiplier(Block station) {
        ModulationLevel level = getModulationLevel(station);
        // With the default penalties the multipliers are LOW 0.8, MEDIUM 0.6 and HIGH 0.4.
        return switch (level) {
            case OFF -> 1.0;
            case LOW -> 1.0 - modulationMaintenancePenaltyLow;
            case MEDIUM -> 1.0 - modulationMaintenancePenaltyMedium;
            case HIGH -> 1.0 - modulationMaintenancePenaltyHigh;
        };
    }

    /**
     * Get health of a telegraph station
     * 
     * @param station The telegraph station block
     * @return Health percentage (0.0-100.0)
     */
    public double getHealth(Block station) {
        // A missing value, or a block without a tile state, reads as full health, so new stations
        // start at 100.
        if (!(station.getState() instanceof TileState tileState)) {
            return 100.0;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        NamespacedKey key = pdcManager.getKeys().telegraphHealth();
        Double health = pdc.get(key, PersistentDataType.DOUBLE);
        
        return health != null ? health : 100.0;
    }

    /**
     * Set health of a telegraph station
     * 
     * @param station The telegraph station block
     * @param health Health percentage (0.0-100.0)
     */
    public void setHealth(Block station, double health) {
        if (!(station.getState() instanceof TileState tileState)) {
            return;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        NamespacedKey key = pdcManager.getKeys().telegraphHealth();
        // The value is clamped to 0–100, so callers can pass raw sums or differences.
        pdc.set(key, PersistentDataType.DOUBLE, Math.max(0.0, Math.min(100.0, health)));
        tileState.update();
    }

    /**
     * Repair a telegraph station using copper ingots from player inventory
     * 
     * @param station The telegraph station block
     * @param player The player
     * @return Number of ingots used (0 if none available, -1 if already at full health)
     */
    public int repairStation(Block station, Player player) {
        double currentHealth = getHealth(station);
        
        if (currentHealth >= 100.0) {
            return -1; // Already at full health
        }
        
        double healthNeeded = 100.0 - currentHealth;
        // Example: at 45 health, 55 is needed. With 20 per ingot that is ceil(2.75) = 3 ingots
        // restoring 60, capped at 100. With only 2 ingots available the station reaches 85.
        int ingotsNeeded = (int) Math.ceil(healthNeeded / copperIngotRepairAmount);
        
        // Count copper ingots in inventory
        int ingotsAvailable = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COPPER_INGOT) {
                ingotsAvailable += item.getAmount();
            }
        }
        
        // With no copper ingots, 0 is returned and nothing changes. Callers can tell this apart
        // from -1, which means full health.
        if (ingotsAvailable == 0) {
            return 0; // No ingots available
        }
        
        int ingotsToUse = Math.min(ingotsNeeded, ingotsAvailable);
        double healthToRestore = ingotsToUse * copperIngotRepairAmount;
        
        // Remove ingots from inventory
        int remaining = ingotsToUse;
        // Stacks are drained in inventory order, and the loop stops as soon as the needed count
        // has been taken.
        for (ItemStack item : player.getInventory().getContents()) {
            if (remaining <= 0) break;
            if (item != null && item.getType() == Material.COPPER_INGOT) {
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                remaining -= take;
            }
        }
        
        // Restore health
        setHealth(station, Math.min(100.0, currentHealth + healthToRestore));
        
        return ingotsToUse;
    }

    /**
     * Check if a block is a cable block (iron chain or copper chain)
     * 
     * @param block The block to check
     * @return true if block is a cable block
     */
    private boolean isCableBlock(Block block) {
        Material type = block.getType();
        return type == Material.IRON_CHAIN || type == Material.COPPER_CHAIN;
    }

    /**
     * Create a collision message by mixing content from all collided messages
     * Shuffles ALL characters from ALL messages, then displays them in order
     * Collision result may be unreadable or containing hidden info
     * 
     * @param messages List of message contents that collided
     * @param modulationReduction Sender modulation reduction rate
     * @return Corrupted collision message
     */
    private Component createCollisionMessage(List<String> messages, double modulationReduction) {
        // An empty list yields an empty component.
        if (messages.isEmpty()) {
            return Component.empty();
        }
        
        // Collect ALL characters from ALL messages
        StringBuilder combined = new StringBuilder();
        
        for (String msg : messages) {
            combined.append(msg);
        }
        
        // Shuffle the entire combined message
        String text = combined.toString();
        char[] chars = text.toCharArray();
        // This is a Fisher–Yates shuffle: each position swaps with a random index at or below it,
        // so every ordering is equally likely.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char temp = chars[i];
            chars[i] = chars[j];
            chars[j] = temp;
        }
        
        // Apply loss based on modulation (lower modulation = more loss)
        // OFF (0.0): 30% loss, LOW (0.3): 21% loss, MEDIUM (0.6): 12% loss, HIGH (0.9): 3% loss
        double lossRate = 0.3 * (1.0 - modulationReduction);
        
        StringBuilder result = new StringBuilder();
        for (char c : chars) {
            // Every shuffled character is either kept or replaced, so the result is always as long
            // as the combined input.
            if (random.nextDouble() > lossRate) {
                result.append(c);
            } else {
                result.append('■');
            }
        }
        
        return Component.text(result.toString()).color(NamedTextColor.GRAY);
    }

    /**
     * Create a loop interference message from the original content
     * Loop feeds back into the transmission, causing characters to be duplicated or lost
     * 
     * @param content Original message content
     * @param signalRetention Amount of signal retained (lower value = more distorted)
     * @return Distorted message with duplicated and lost characters
     */
    private Component createLoopInterferenceMessage(Component content, double signalRetention) {
        // Serializing to plain text drops all styling, so the result is plain gray text.
        String text = PlainTextComponentSerializer.plainText().serialize(content);
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            double roll = random.nextDouble();
            
            // The thresholds scale with retention. At 0.8, a roll below 0.4 keeps the character,
            // below 0.56 doubles it, and anything higher loses it (44%). Even at 1.0, at least 30%
            // of characters are lost.
            if (roll < signalRetention * 0.5) {
                // Normal character
                result.append(c);
            } else if (roll < signalRetention * 0.7) {
                // Doubled character - feedback causes duplication
                result.append(c).append(c);
            } else {
                // Lost character
                result.append('■');
            }
        }
        
        return Component.text(result.toString()).color(NamedTextColor.GRAY);
    }

    /**
     * Find a telegraph station by node ID
     * 
     * @param nodeId The node ID (format: world_x_y_z_type, the world name may contain "_")
     * @return The station block or null if not found
     */
    private Block findStationByNodeId(String nodeId) {
        return DeviceFinder.getBlockFromDeviceId(plugin, nodeId);
    }

    /**
     * Get copper ingot repair amount from config
     */
    public int getCopperIngotRepairAmount() {
        return copperIngotRepairAmount;
    }
}
