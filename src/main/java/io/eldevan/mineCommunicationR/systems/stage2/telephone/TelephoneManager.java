/*
 * Runs a telephone system on top of marked blocks. Telephone numbers, exchange prefixes and health
 * values are stored in each block's persistent data, and cable runs checked through CableNetwork
 * tie the blocks together. A call from dialAndSendMessage starts at the exchange that owns the
 * calling telephone. routeToTarget then picks the target exchange by longest prefix match, climbs
 * the prefix hierarchy to a shared ancestor and back down, and finds the receiving telephone among
 * the target exchange's owned devices. Each call that is sent draws power, wears health in
 * proportion to cable length and records load on every routed exchange. An exchange that has
 * already taken its configured number of calls within the time window either refuses new calls or
 * parks them in a per-exchange queue, which a repeating scheduler task drains one call at a time.
 */
package io.eldevan.mineCommunicationR.systems.stage2.telephone;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.network.BasicNetworkNode;
import io.eldevan.mineCommunicationR.core.network.CableNetwork;
import io.eldevan.mineCommunicationR.core.network.NetworkNode;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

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
 * The load tracker and the call queues live only in this object's memory and are never written to
 * block data, so both start empty whenever a manager is constructed.
 */
public class TelephoneManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final CableNetwork cableNetwork;
    private final DeviceFinder deviceFinder;
    private final MessageStorageService messageStorageService;

    /**
     * Amount drawn from the calling telephone and again from its exchange on each attempt.
     * receivePowerConsumption is drawn separately from the receiving telephone, and only once the
     * call is actually sent or leaves the queue.
     */
    private final double powerConsumption;
    private final double receivePowerConsumption;
    /**
     * Cable blocks per second; the delay in ticks is cableLength * 20 / signalSpeed, so a higher
     * value gives faster delivery.
     */
    private final double signalSpeed;
    /**
     * Wear settings in health points out of 100: per call, per cable block on the full path, and
     * per routed exchange. applyCallDamage shows how they combine for sender, receiver and
     * exchanges.
     */
    private final double healthDamagePerCall;
    private final double healthDamagePerBlock;
    private final double exchangeHealthDamagePerCall;
    /**
     * Health restored by one copper ingot, and also the divisor when counting how many ingots a
     * repair needs.
     */
    private final int copperIngotRepairAmount;

    /**
     * Number of calls one exchange may carry inside exchangeCapacityWindow ticks before a further
     * call counts as overload.
     */
    private final int exchangeCapacity;
    private final long exchangeCapacityWindow;
    /**
     * Only the exact string "reject" refuses overloaded calls; any other value, including a typo,
     * sends them to the queue.
     */
    private final String exchangeOverloadMode;
    private final double exchangeOverloadDamageMultiplier;
    /**
     * Upper bound on waiting calls per exchange; enqueueCall refuses a call once that exchange's
     * queue already holds this many.
     */
    private final int exchangeMaxQueueSize;

    /**
     * Maps an exchange id to the millisecond times of the calls it carried. Old entries are pruned
     * lazily whenever availability is checked. Each list is a synchronized list created on the
     * first recorded load.
     */
    private final Map<String, List<Long>> exchangeLoadTracker = new ConcurrentHashMap<>();

    /**
     * Maps an exchange id to a FIFO queue of calls waiting on that overloaded exchange. Queues are
     * created on demand and are only emptied, never removed from the map.
     */
    private final Map<String, Queue<QueuedCall>> exchangeCallQueue = new ConcurrentHashMap<>();

    public TelephoneManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.cableNetwork = plugin.getNetworkManager().getCableNetwork();
        this.deviceFinder = new DeviceFinder(plugin);
        this.messageStorageService = plugin.getMessageStorageService();

        // Every tunable is read once here, so configuration changes take effect only for a newly
        // constructed manager.
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.powerConsumption = config.getDouble("systems.telephone.power_consumption", 1.0);
        this.receivePowerConsumption = config.getDouble("systems.telephone.receive_power_consumption", 0.5);
        this.signalSpeed = config.getDouble("systems.telephone.signal_speed", 10.0);
        this.healthDamagePerCall = config.getDouble("systems.telephone.health_damage_per_call", 1.0);
        this.healthDamagePerBlock = config.getDouble("systems.telephone.health_damage_per_block", 0.05);
        this.exchangeHealthDamagePerCall = config.getDouble("systems.telephone.exchange_health_damage_per_call", 0.5);
        this.copperIngotRepairAmount = config.getInt("systems.telephone.copper_ingot_repair_amount", 20);

        this.exchangeCapacity = config.getInt("systems.telephone.exchange_capacity", 5);
        this.exchangeCapacityWindow = config.getLong("systems.telephone.exchange_capacity_window", 100L);
        this.exchangeOverloadMode = config.getString("systems.telephone.exchange_overload_mode", "queue");
        this.exchangeOverloadDamageMultiplier = config.getDouble("systems.telephone.exchange_overload_damage_multiplier", 2.0);
        this.exchangeMaxQueueSize = config.getInt("systems.telephone.exchange_max_queue_size", 10);

        // The queue processor is scheduled from the constructor, so each manager that is built
        // adds its own repeating task.
        startQueueProcessor();
    }

    /**
     * True when DeviceFinder reports at least one telephone for this player; what counts as
     * belonging to the player is decided by that search.
     */
    public boolean hasTelephoneDevice(Player player) {
        List<Block> devices = deviceFinder.findPlayerDevices(player, "telephone");
        return !devices.isEmpty();
    }

    /**
     * Returns null when the block is not a telephone, has no tile state, or has never been given a
     * number.
     */
    public String getPhoneNumber(Block device) {
        if (!isTelephoneDevice(device)) {
            return null;
        }

        if (device.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            return pdc.get(keys.telephoneNumber(), PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Stores the trimmed number and returns true. Returns false for a non-telephone, a blank
     * number, a block without tile state, or a number already held by another telephone in the
     * same network. Example: setting " 42 " stores "42", and re-setting a telephone's own number
     * succeeds because the match found is the device itself.
     */
    public boolean setPhoneNumber(Block device, String phoneNumber) {
        if (!isTelephoneDevice(device)) {
            return false;
        }

        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return false;
        }

        if (device.getState() instanceof TileState tileState) {

            // Uniqueness is checked only inside the network of the exchange that owns the device's
            // current number, or, for a device with no owning exchange, the network its cable reaches.
            Block existingDevice = findDeviceByPhoneNumberInSameNetwork(device, phoneNumber.trim());
            if (existingDevice != null && !existingDevice.equals(device)) {
                return false;
            }

            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            pdc.set(keys.telephoneNumber(), PersistentDataType.STRING, phoneNumber.trim());
            // update() writes the changed container back to the block; without it the new number
            // would stay only on this state snapshot.
            tileState.update();
            return true;
        }
        return false;
    }

    /**
     * Linear scan over every cached telephone in all worlds, returning the first whose stored
     * number equals the trimmed input, or null. It ignores cabling, so when separate networks
     * reuse a number, the result is whichever telephone the cache yields first.
     */
    public Block findDeviceByPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return null;
        }

        phoneNumber = phoneNumber.trim();

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> telephoneDevices = cacheManager.getDevicesByType("telephone");

        for (String deviceId : telephoneDevices) {
            Location location = cacheManager.getDeviceLocation(deviceId);
            // Entries whose location or world is missing are skipped but kept in the cache; only
            // blocks that are no longer telephones get cleaned up.
            if (location != null && location.getWorld() != null) {
                Block block = location.getBlock();
                if (isTelephoneDevice(block)) {
                    String deviceNumber = getPhoneNumber(block);
                    if (phoneNumber.equals(deviceNumber)) {
                        return block;
                    }
                } else {

                    // The cache points at a block that no longer holds a telephone, so its entry
                    // is dropped as the scan passes it.
                    cleanupInvalidDevice(deviceId, "telephone");
                }
            }
        }

        return null;
    }

    /**
     * Returns the telephone holding phoneNumber within referenceDevice's network, or null. A
     * device with an owning exchange searches from that exchange. A device without one compares
     * its own number first and then searches from the first exchange its cable reaches.
     */
    public Block findDeviceByPhoneNumberInSameNetwork(Block referenceDevice, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return null;
        }

        phoneNumber = phoneNumber.trim();

        Block referenceExchange = findConnectedExchange(referenceDevice);
        // Without an owning exchange, the reference device itself matches first; then the network
        // is entered through whichever exchange its cable reaches, if any.
        if (referenceExchange == null) {

            String currentNumber = getPhoneNumber(referenceDevice);
            if (phoneNumber.equals(currentNumber)) {
                return referenceDevice;
            }
            // This is the first exchange met along the cable, not necessarily the one whose prefix
            // fits the device's number.
            referenceExchange = findAnyDirectlyConnectedExchange(referenceDevice.getLocation());
            if (referenceExchange == null) {
                return null;
            }
        }

        // getDevicesInSameNetwork only gathers telephones that some exchange owns, so an unowned
        // telephone elsewhere in the network never matches here.
        Set<Block> networkDevices = getDevicesInSameNetwork(referenceExchange);

        for (Block device : networkDevices) {
            String deviceNumber = getPhoneNumber(device);
            if (phoneNumber.equals(deviceNumber)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Entry point for the recursive walk; the shared visited set keeps each exchange from being
     * expanded twice when cables form loops.
     */
    private Set<Block> getDevicesInSameNetwork(Block exchange) {
        Set<Block> devices = new HashSet<>();
        Set<String> visitedExchanges = new HashSet<>();

        collectNetworkDevices(exchange, devices, visitedExchanges);

        return devices;
    }

    /**
     * Depth-first walk over exchanges linked by cable. It adds this exchange's owned devices, then
     * recurses into every other cached exchange reachable by cable. Each visited exchange rescans
     * the whole exchange cache, so the number of cable checks grows with the square of the
     * exchange count.
     */
    private void collectNetworkDevices(Block exchange, Set<Block> devices, Set<String> visitedExchanges) {
        String exchangeId = deviceFinder.generateDeviceId(exchange);
        if (visitedExchanges.contains(exchangeId)) {
            return;
        }
        visitedExchanges.add(exchangeId);

        // Only owned telephones are added, as decided by getConnectedDevices, which itself scans
        // every cached telephone.
        devices.addAll(getConnectedDevices(exchange));

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> exchangeDevices = cacheManager.getDevicesByType("telephone_exchange");

        for (String otherExchangeId : exchangeDevices) {
            if (otherExchangeId.equals(exchangeId)) {
                continue;
            }
            Location location = cacheManager.getDeviceLocation(otherExchangeId);
            if (location != null && location.getWorld() != null) {
                Block otherExchange = location.getBlock();
                if (!isTelephoneExchange(otherExchange)) {
                    cleanupInvalidDevice(otherExchangeId, "telephone_exchange");
                    continue;
                }

                // isConnectedViaCable decides network membership, so exchanges reached only
                // through another exchange are still found by the next level of recursion.
                if (cableNetwork.isConnectedViaCable(exchange.getLocation(), otherExchange.getLocation())) {
                    collectNetworkDevices(otherExchange, devices, visitedExchanges);
                }
            }
        }
    }

    /**
     * Removes the whole cached entry for the id; the fine-level log line appears only when the
     * logger level allows it.
     */
    private void cleanupInvalidDevice(String deviceId, String expectedType) {
        plugin.getLogger().fine("Cleaning up invalid device cache: " + deviceId + " (expected type: " + expectedType + ")");
        plugin.getCacheManager().removeDeviceData(deviceId);
    }

    /**
     * Finds the owning exchange of a telephone. Among exchanges in the same network as the first
     * exchange its cable reaches, it takes the one whose prefix is the longest match for the
     * telephone's number, accepted only if the telephone is also directly cabled to it. Example:
     * number 1234 directly cabled to exchange 12, in a network that also has exchange 1, gives 12.
     * If the telephone is directly cabled only to exchange 1, the result is null, since 12 is the
     * better match. A telephone without a number never has an owner.
     */
    public Block findConnectedExchange(Block device) {
        if (!isTelephoneDevice(device)) {
            return null;
        }

        String phoneNumber = getPhoneNumber(device);
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }

        Block directExchange = findAnyDirectlyConnectedExchange(device.getLocation());
        if (directExchange == null) {
            return null;
        }

        // The device belongs to the exchange with the longest matching prefix, provided it is cabled directly to it
        Block bestExchange = findBestExchangeInNetwork(directExchange, phoneNumber);
        // Null when no exchange in the network has a prefix that starts the number, for example
        // number 9 in a network of exchanges 1 and 12.
        if (bestExchange == null) {
            return null;
        }

        boolean directlyConnected = isDeviceDirectlyConnectedToExchange(device.getLocation(), bestExchange);

        if (directlyConnected) {
            return bestExchange;
        }

        return null;
    }

    private boolean isDeviceDirectlyConnectedToExchange(Location deviceLocation, Block exchange) {
        return cableNetwork.isDirectlyConnectedViaCable(deviceLocation, exchange.getLocation(), "telephone_exchange");
    }

    /**
     * Breadth-first walk along cable blocks, starting from the cables that touch the device, and
     * returning the first exchange found beside any cable in the run, or null. It follows the
     * whole cable run, not a single block. A device with no adjacent cable returns null at once,
     * even if an exchange touches it directly.
     */
    private Block findAnyDirectlyConnectedExchange(Location deviceLocation) {
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new LinkedList<>();

        for (Location adjacent : cableNetwork.getAdjacentLocations(deviceLocation)) {
            if (cableNetwork.isCableBlock(adjacent.getBlock())) {
                queue.offer(adjacent);
            }
        }

        while (!queue.isEmpty()) {
            Location current = queue.poll();
            String currentKey = toLocationKey(current);

            // A location can be queued more than once before it is visited, so duplicates are
            // skipped here by their block key.
            if (visited.contains(currentKey)) {
                continue;
            }

            visited.add(currentKey);

            Block block = current.getBlock();

            if (cableNetwork.isCableBlock(block)) {
                for (Location adjacent : cableNetwork.getAdjacentLocations(current)) {
                    String adjKey = toLocationKey(adjacent);
                    Block adjBlock = adjacent.getBlock();

                    // Cables extend the search. A non-cable neighbour is only tested for being an
                    // exchange, so any other block ends that branch.
                    if (cableNetwork.isCableBlock(adjBlock) && !visited.contains(adjKey)) {
                        queue.offer(adjacent);
                    } else if (isTelephoneExchange(adjBlock)) {
                        return adjBlock;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Built from the world name plus block coordinates, so positions inside the same block give
     * the same key whatever their fractional part.
     */
    private String toLocationKey(Location loc) {
        return loc.getWorld().getName() + "_" + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    /**
     * Places a call and returns true when the call was sent or queued. Checks run in a fixed
     * order: sender power (drawn, not just tested), sender health, owning exchange, that
     * exchange's power (drawn) and health, routing, receiver power and health, then the power and
     * health of every routed exchange. The first failure stops the call and, when the sender is
     * online, sends a localized error, adding a busy tone from the routing step onward.
     */
    public boolean dialAndSendMessage(Block senderDevice, String targetPhoneNumber, Message message) {
        if (!isTelephoneDevice(senderDevice)) {
            return false;
        }

        // Null when that player is not online; every message to the player is guarded on this.
        Player sender = plugin.getServer().getPlayer(message.getSender());

        // Power is drawn before the remaining checks, so an attempt that fails later has still
        // spent the sender's share.
        if (!consumePower(senderDevice)) {
            if(sender != null) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.sender_no_power");
            }
            return false;
        }

        // Health reads as 100 when never set, so a new telephone passes. The setters clamp at 0,
        // so only a fully worn device reaches this branch.
        double senderHealth = getDeviceHealth(senderDevice);
        if (senderHealth <= 0) {
            if(sender != null) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.sender_damaged");
            }
            return false;
        }

        // Only an owning exchange will do; a telephone merely cabled to some exchange whose prefix
        // does not claim its number is reported as not connected.
        Block senderExchange = findConnectedExchange(senderDevice);
        if (senderExchange == null) {
            if(sender != null) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.sender_not_connected");
            }
            return false;
        }

        if (!consumePower(senderExchange)) {
            if(sender != null) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.exchange_no_power");
            }
            return false;
        }

        double senderExchangeHealth = getExchangeHealth(senderExchange);
        if (senderExchangeHealth <= 0) {
            if(sender != null) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.exchange_damaged");
            }
            return false;
        }

        // Routing starts at the sender's owning exchange, so a call only reaches numbers whose
        // exchange shares that exchange's cable network.
        RoutingResult routingResult = routeToTarget(senderExchange, targetPhoneNumber);
        if (!routingResult.isSuccess()) {
            if(sender != null) {
                plugin.getSoundManager().playBusyTone(sender);
                ErrorMessageHelper.sendError(sender, routingResult.getErrorMessage());
            }
            return false;
        }

        Block receiverDevice = routingResult.getTargetDevice();
        List<Block> routePath = routingResult.getRoutePath();

        // The receiver is only tested for power here. Its share is drawn later, after the capacity
        // checks pass and just before sending.
        if (!hasPower(receiverDevice)) {
            if(sender != null) {
                plugin.getSoundManager().playBusyTone(sender);
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.receiver_no_power");
            }
            return false;
        }

        double receiverHealth = getDeviceHealth(receiverDevice);
        if (receiverHealth <= 0) {
            if(sender != null) {
                plugin.getSoundManager().playBusyTone(sender);
                ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.receiver_damaged");
            }
            return false;
        }

        // The route includes the sender's own exchange, which is tested again here with hasPower
        // rather than drawn from a second time.
        for (Block exchange : routePath) {
            if (!hasPower(exchange)) {
                if(sender != null) {
                    plugin.getSoundManager().playBusyTone(sender);
                    ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.route_exchange_no_power");
                }
                return false;
            }
            double exchangeHealth = getExchangeHealth(exchange);
            if (exchangeHealth <= 0) {
                if(sender != null) {
                    plugin.getSoundManager().playBusyTone(sender);
                    ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.route_exchange_damaged");
                }
                return false;
            }
        }

        // Returns the first exchange on the route, in route order, that is at or over capacity;
        // null when every routed exchange has room.
        Block overloadedExchange = checkRouteCapacity(routePath);
        if (overloadedExchange != null) {

            // The overloaded exchange takes extra wear in both modes, equal to
            // exchangeHealthDamagePerCall times the multiplier: 0.5 × 2.0 = 1.0 health with the
            // defaults.
            applyOverloadDamage(overloadedExchange);

            String overloadedPrefix = getPrefix(overloadedExchange);

            if ("reject".equals(exchangeOverloadMode)) {

                if(sender != null) {
                    plugin.getSoundManager().playBusyTone(sender);
                    ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.exchange_busy", overloadedPrefix);
                }
                return false;
            } else {

                // The queued call captures the cable path and a message carrying the receiver
                // device id now, so the queue processor does not route again when it later runs
                // the call.
                List<Location> fullCablePath = collectFullCablePath(senderDevice, receiverDevice, routePath);
                String receiverDeviceIdStr = deviceFinder.generateDeviceId(receiverDevice);
                Message messageWithReceiverDevice = Message.create(
                        message.getSender(),
                        null,
                        message.getContent(),
                        message.getSystemType(),
                        message.getEncryptionLevel(),
                        message.getDeviceId(),
                        receiverDeviceIdStr
                );
                QueuedCall call = new QueuedCall(senderDevice, receiverDevice, routePath, messageWithReceiverDevice, sender, fullCablePath);

                // Queued under the overloaded exchange's id. The queue releases the call only when
                // that exchange has room; the other exchanges on the route are not re-checked
                // then.
                if (enqueueCall(overloadedExchange, call, sender)) {
                    if(sender != null) {
                        ErrorMessageHelper.sendLocalizedWarning(sender, "warning.telephone.call_queued", overloadedPrefix);
                    }
                    // True here means accepted for later delivery, not delivered; sender and
                    // exchange power has already been drawn.
                    return true;
                } else {

                    if(sender != null) {
                        plugin.getSoundManager().playBusyTone(sender);
                        ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.queue_full", overloadedPrefix);
                    }
                    return false;
                }
            }
        }

        // Nodes are added to the cable graph only if missing, each with a supplier that reads
        // current power on demand.
        ensureNodesRegistered(senderDevice, receiverDevice, routePath);

        List<Location> fullCablePath = collectFullCablePath(senderDevice, receiverDevice, routePath);
        // The path length in blocks drives both the delivery delay and the wear applied below.
        int cableLength = fullCablePath.size();

        // Transmission delay in ticks, never below 10
        long delay = (long) (cableLength * 20 / this.signalSpeed);
        // Example: 30 blocks at the default speed of 10 give 30 × 20 / 10 = 60 ticks; 3 blocks
        // give 6, which is raised to 10.
        if (delay < 10) delay = 10;

        String receiverDeviceIdStr = deviceFinder.generateDeviceId(receiverDevice);
        // The receiving telephone's power is drawn only now, after the capacity check, at the
        // separate receive rate.
        if (!plugin.getPowerService().consumePower(receiverDeviceIdStr, this.receivePowerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.receiver_no_power");
            return false;
        }

        // Copy of the message that also carries the receiver device id as its last field; the
        // delivery callback reads its receiver and system type from this copy.
        Message messageWithReceiverDevice = Message.create(
                message.getSender(),
                null,
                message.getContent(),
                message.getSystemType(),
                message.getEncryptionLevel(),
                message.getDeviceId(),
                receiverDeviceIdStr
        );

        Location senderLoc = senderDevice.getLocation();
        Location receiverLoc = receiverDevice.getLocation();
        // Sound and particles use the same delay as delivery, so the effects line up with the
        // moment the message arrives.
        plugin.getSoundManager().playTelephoneTransmission(senderLoc, receiverLoc, delay);

        if (!fullCablePath.isEmpty()) {
            plugin.getParticleManager().showCableTransmission(fullCablePath, Color.LIME, 2);
        }
        plugin.getParticleManager().showTelephoneTransmission(senderLoc, receiverLoc, delay);

        // Storage holds the message for delay ticks; the callback then hands it to the system
        // registered for its system type.
        messageStorageService.storeMessageDelayed(
                messageWithReceiverDevice,
                delay,
                () -> plugin.getSystemRegistry()
                        .getSystem(messageWithReceiverDevice.getSystemType())
                        .receiveMessage(messageWithReceiverDevice.getReceiver(), messageWithReceiverDevice)
        );

        // Load is recorded for every routed exchange only when a call is sent, so rejected or
        // queued attempts do not count toward capacity until the queued call actually runs.
        for (Block exchange : routePath) {
            String exchangeId = deviceFinder.generateDeviceId(exchange);
            recordExchangeLoad(exchangeId);
        }

        // Wear is applied when the call is sent, before the delayed delivery happens.
        applyCallDamage(senderDevice, receiverDevice, routePath, cableLength, sender);

        if(sender != null) {
            ErrorMessageHelper.sendLocalizedSuccess(sender, "success.telephone.call_connected");
            AdvancementManager advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                // The advancement is granted only on this direct path; a queued call that later
                // connects goes through executeQueuedCall, which does not grant it.
                advManager.grantAndCheckStage(sender, "stage2/make_call");
            }
        }

        return true;
    }

    /**
     * Joins the cable paths from the sender to the first exchange, from each exchange to the next,
     * and from the last exchange to the receiver. Example: route [A, B] gives sender→A, A→B,
     * B→receiver. An empty route yields an empty path, which sends the delay to its 10-tick
     * minimum.
     */
    private List<Location> collectFullCablePath(Block senderDevice, Block receiverDevice, List<Block> routePath) {
        List<Location> fullPath = new ArrayList<>();

        if (routePath.isEmpty()) {

            return fullPath;
        }

        Block firstExchange = routePath.get(0);
        List<Location> firstSegment = cableNetwork.getCablePath(
                senderDevice.getLocation(),
                firstExchange.getLocation()
        );
        fullPath.addAll(firstSegment);

        for (int i = 0; i < routePath.size() - 1; i++) {
            Block currentExchange = routePath.get(i);
            Block nextExchange = routePath.get(i + 1);

            List<Location> segment = cableNetwork.getCablePath(
                    currentExchange.getLocation(),
                    nextExchange.getLocation()
            );
            fullPath.addAll(segment);
        }

        Block lastExchange = routePath.get(routePath.size() - 1);
        List<Location> lastSegment = cableNetwork.getCablePath(
                lastExchange.getLocation(),
                receiverDevice.getLocation()
        );
        fullPath.addAll(lastSegment);

        return fullPath;
    }

    /**
     * Makes sure the sender, the receiver and each routed exchange exist as nodes in the cable
     * graph; nodes already present are left unchanged.
     */
    private void ensureNodesRegistered(Block senderDevice, Block receiverDevice, List<Block> routePath) {
        String senderDeviceId = deviceFinder.generateDeviceId(senderDevice);
        if (!cableNetwork.hasNode(senderDeviceId)) {
            cableNetwork.addNode(new BasicNetworkNode(
                    senderDeviceId,
                    senderDevice.getLocation(),
                    NetworkNode.NodeType.TELEPHONE_DEVICE,
                    () -> hasPower(senderDevice)
            ));
        }

        String receiverDeviceId = deviceFinder.generateDeviceId(receiverDevice);
        if (!cableNetwork.hasNode(receiverDeviceId)) {
            cableNetwork.addNode(new BasicNetworkNode(
                    receiverDeviceId,
                    receiverDevice.getLocation(),
                    NetworkNode.NodeType.TELEPHONE_DEVICE,
                    () -> hasPower(receiverDevice)
            ));
        }

        for (Block exchange : routePath) {
            String exchangeId = deviceFinder.generateDeviceId(exchange);
            if (!cableNetwork.hasNode(exchangeId)) {
                cableNetwork.addNode(new BasicNetworkNode(
                        exchangeId,
                        exchange.getLocation(),
                        NetworkNode.NodeType.TELEPHONE_EXCHANGE,
                        () -> hasPower(exchange)
                ));
            }
        }
    }

    /**
     * Finds each player's nearest telephone within the default radius and reports whether the
     * cable graph holds a path between them. Both telephones must have power. Missing nodes are
     * added first so the path search can include them. Exchanges and prefixes play no part here.
     */
    public boolean isConnected(Player sender, Player receiver) {
        Block senderDevice = deviceFinder.findNearestDevice(sender.getLocation(), "telephone", DeviceConstants.DEFAULT_SEARCH_RADIUS);
        Block receiverDevice = deviceFinder.findNearestDevice(receiver.getLocation(), "telephone", DeviceConstants.DEFAULT_SEARCH_RADIUS);

        if (senderDevice == null || receiverDevice == null) {
            return false;
        }

        if (!hasPower(senderDevice) || !hasPower(receiverDevice)) {
            return false;
        }

        String senderId = deviceFinder.generateDeviceId(senderDevice);
        String receiverId = deviceFinder.generateDeviceId(receiverDevice);

        if (!cableNetwork.hasNode(senderId)) {
            cableNetwork.addNode(new BasicNetworkNode(
                    senderId,
                    senderDevice.getLocation(),
                    getNodeTypeForDevice(senderDevice),
                    () -> hasPower(senderDevice)
            ));
        }

        if (!cableNetwork.hasNode(receiverId)) {
            cableNetwork.addNode(new BasicNetworkNode(
                    receiverId,
                    receiverDevice.getLocation(),
                    getNodeTypeForDevice(receiverDevice),
                    () -> hasPower(receiverDevice)
            ));
        }

        List<String> path = cableNetwork.findShortestPath(senderId, receiverId);
        return !path.isEmpty();
    }

    /**
     * True only when the plugin has marked the block and its stored type is exactly "telephone".
     */
    public boolean isTelephoneDevice(Block block) {
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return false;
        }

        String deviceType = pdcManager.getBlockType(block);
        return "telephone".equals(deviceType);
    }

    public boolean isTelephoneExchange(Block block) {
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return false;
        }

        String deviceType = pdcManager.getBlockType(block);
        return "telephone_exchange".equals(deviceType);
    }

    private NetworkNode.NodeType getNodeTypeForDevice(Block block) {
        if (isTelephoneExchange(block)) {
            return NetworkNode.NodeType.TELEPHONE_EXCHANGE;
        }
        return NetworkNode.NodeType.TELEPHONE_DEVICE;
    }

    /**
     * Returns the telephones this exchange owns. A telephone qualifies only if it has a number, is
     * cabled to this exchange, has this exchange as its longest-prefix match within the network,
     * and is directly cabled to it. Every qualifying-looking telephone triggers a full exchange
     * scan, so the cost grows with telephones times exchanges.
     */
    public List<Block> getConnectedDevices(Block exchange) {
        if (!isTelephoneExchange(exchange)) {
            return Collections.emptyList();
        }

        String exchangeId = deviceFinder.generateDeviceId(exchange);
        List<Block> connectedDevices = new ArrayList<>();

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> telephoneDevices = cacheManager.getDevicesByType("telephone");

        for (String telephoneDeviceId : telephoneDevices) {
            Location location = cacheManager.getDeviceLocation(telephoneDeviceId);
            if (location != null && location.getWorld() != null) {
                Block block = location.getBlock();
                if (!isTelephoneDevice(block)) {
                    cleanupInvalidDevice(telephoneDeviceId, "telephone");
                    continue;
                }

                String phoneNumber = getPhoneNumber(block);
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    if (cableNetwork.isConnectedViaCable(exchange.getLocation(), block.getLocation())) {

                        // The best match is computed within this exchange's network, so a
                        // telephone whose number also fits a longer prefix elsewhere belongs there
                        // instead. Example: with exchanges 1 and 12 networked, telephone 125 goes
                        // to 12, not to 1.
                        Block bestExchange = findBestExchangeInNetwork(exchange, phoneNumber);
                        if (bestExchange != null) {
                            String bestExchangeId = deviceFinder.generateDeviceId(bestExchange);

                            // Ids are compared rather than blocks, so equality rests on
                            // DeviceFinder's id scheme.
                            if (exchangeId.equals(bestExchangeId)) {

                                if (isDeviceDirectlyConnectedToExchange(block.getLocation(), exchange)) {
                                    connectedDevices.add(block);
                                }
                            }
                        }
                    }
                }
            }
        }

        return connectedDevices;
    }

    /**
     * Builds four localized lines: power, network state, prefix and the count of owned telephones.
     * Online requires both a cable graph node and power.
     */
    public String getNetworkStatus(Block exchange) {
        if (!isTelephoneExchange(exchange)) {
            return plugin.getLanguageManager().getString("telephone_status.invalid_exchange");
        }

        String exchangeId = deviceFinder.generateDeviceId(exchange);
        boolean hasPower = hasPower(exchange);
        boolean isOnline = cableNetwork.hasNode(exchangeId) && hasPower;
        String prefix = getPrefix(exchange);

        List<Block> connectedDevices = getConnectedDevices(exchange);

        StringBuilder status = new StringBuilder();
        status.append(plugin.getLanguageManager().getString("telephone_status.power_label"))
                .append(hasPower ? plugin.getLanguageManager().getString("telephone_status.power_normal") : plugin.getLanguageManager().getString("telephone_status.power_none")).append("\n");
        status.append(plugin.getLanguageManager().getString("telephone_status.network_label"))
                .append(isOnline ? plugin.getLanguageManager().getString("telephone_status.network_online") : plugin.getLanguageManager().getString("telephone_status.network_offline")).append("\n");
        status.append(plugin.getLanguageManager().getString("telephone_status.prefix_label"))
                .append(prefix != null ? prefix : plugin.getLanguageManager().getString("telephone_status.prefix_none")).append("\n");
        status.append(plugin.getLanguageManager().getString("telephone_status.connected_devices")).append(connectedDevices.size());

        return status.toString();
    }

    /**
     * Returns null for a non-exchange or when no prefix is stored.
     */
    public String getPrefix(Block exchange) {
        if (!isTelephoneExchange(exchange)) {
            return null;
        }

        if (exchange.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            return pdc.get(keys.telephonePrefix(), PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Accepts only digits after trimming: " 12 " is stored as "12", while "1a" or "+1" is refused.
     * Uniqueness is not checked, so two exchanges may share a prefix; lookups then keep whichever
     * the cache yields first.
     */
    public boolean setPrefix(Block exchange, String prefix) {
        if (!isTelephoneExchange(exchange)) {
            return false;
        }

        if (prefix == null || prefix.trim().isEmpty()) {
            return false;
        }

        prefix = prefix.trim();
        if (!prefix.matches("\\d+")) {
            return false;
        }

        if (exchange.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            pdc.set(keys.telephonePrefix(), PersistentDataType.STRING, prefix);
            tileState.update();
            return true;
        }
        return false;
    }

    /**
     * Removes the stored prefix, so calls starting at this exchange fail with no_prefix and
     * numbers stop matching it.
     */
    public boolean clearPrefix(Block exchange) {
        if (!isTelephoneExchange(exchange)) {
            return false;
        }

        if (exchange.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            pdc.remove(keys.telephonePrefix());
            tileState.update();
            return true;
        }
        return false;
    }

    /**
     * Outcome of routeToTarget. A success holds the target telephone and the ordered exchanges to
     * pass through; a failure holds only a localized message, with target and path null.
     */
    public static class RoutingResult {
        private final boolean success;
        private final Block targetDevice;
        private final List<Block> routePath;
        private final String errorMessage;

        private RoutingResult(boolean success, Block targetDevice, List<Block> routePath, String errorMessage) {
            this.success = success;
            this.targetDevice = targetDevice;
            this.routePath = routePath;
            this.errorMessage = errorMessage;
        }

        public static RoutingResult success(Block targetDevice, List<Block> routePath) {
            return new RoutingResult(true, targetDevice, routePath, null);
        }

        public static RoutingResult failure(String errorMessage) {
            return new RoutingResult(false, null, null, errorMessage);
        }

        public boolean isSuccess() {
            return success;
        }

        public Block getTargetDevice() {
            return targetDevice;
        }

        public List<Block> getRoutePath() {
            return routePath;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Routes from startExchange to the telephone holding targetPhoneNumber. The target exchange is
     * the longest-prefix match cabled to startExchange, and the telephone must be one that
     * exchange owns. The path is [start] when start and target are the same exchange; otherwise it
     * runs from start up to the shared ancestor and down to the target.
     */
    public RoutingResult routeToTarget(Block startExchange, String targetPhoneNumber) {
        if (!isTelephoneExchange(startExchange)) {
            return RoutingResult.failure(plugin.getLanguageManager().getString("error.telephone.invalid_exchange"));
        }

        String startPrefix = getPrefix(startExchange);
        // An exchange without a prefix has no place in the hierarchy, so it cannot route calls,
        // not even to its own telephones.
        if (startPrefix == null) {
            return RoutingResult.failure(plugin.getLanguageManager().getString("error.telephone.no_prefix"));
        }

        // A null or empty number also ends here, because findBestExchangeInNetwork returns null
        // for it.
        Block targetExchange = findBestExchangeInNetwork(startExchange, targetPhoneNumber);
        if (targetExchange == null) {
            return RoutingResult.failure(plugin.getLanguageManager().getString("error.telephone.target_unreachable", targetPhoneNumber));
        }

        String targetExchangePrefix = getPrefix(targetExchange);

        Block targetDevice = findDeviceConnectedToExchange(targetExchange, targetPhoneNumber);
        if (targetDevice == null) {
            return RoutingResult.failure(plugin.getLanguageManager().getString("error.telephone.device_not_found", targetPhoneNumber, targetExchangePrefix));
        }

        String startId = deviceFinder.generateDeviceId(startExchange);
        String targetExchangeId = deviceFinder.generateDeviceId(targetExchange);

        // When both ends share one exchange, the route holds just that exchange, so only it takes
        // load and wear.
        if (startId.equals(targetExchangeId)) {

            List<Block> directPath = new ArrayList<>();
            directPath.add(startExchange);
            return RoutingResult.success(targetDevice, directPath);
        }

        // A null ancestor means the two prefix chains never meet. Example: start 12 has chain 12,
        // 1 and target 2 has chain 2, so nothing is shared.
        Block lca = findLCA(startExchange, targetExchange);
        if (lca == null) {
            return RoutingResult.failure(plugin.getLanguageManager().getString("error.telephone.no_route"));
        }

        List<Block> routePath = buildPathThroughLCA(startExchange, targetExchange, lca);

        return RoutingResult.success(targetDevice, routePath);
    }

    /**
     * Linear search over the owned telephones only, so an unowned telephone with the right number
     * is not found.
     */
    private Block findDeviceConnectedToExchange(Block exchange, String phoneNumber) {
        List<Block> connectedDevices = getConnectedDevices(exchange);

        for (Block device : connectedDevices) {
            String deviceNumber = getPhoneNumber(device);
            if (phoneNumber.equals(deviceNumber)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Strict parent lookup: only a cabled exchange whose prefix is exactly one digit shorter
     * counts. A one-digit or missing prefix has no parent.
     */
    private Block findUpstreamExchange(Block currentExchange) {
        String currentPrefix = getPrefix(currentExchange);
        if (currentPrefix == null || currentPrefix.length() <= 1) {
            return null;
        }

        String parentPrefix = currentPrefix.substring(0, currentPrefix.length() - 1);

        String currentExchangeId = deviceFinder.generateDeviceId(currentExchange);

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> exchangeDevices = cacheManager.getDevicesByType("telephone_exchange");

        for (String exchangeDeviceId : exchangeDevices) {
            if (exchangeDeviceId.equals(currentExchangeId)) {
                continue;
            }
            Location location = cacheManager.getDeviceLocation(exchangeDeviceId);
            if (location != null && location.getWorld() != null) {
                Block block = location.getBlock();
                if (!isTelephoneExchange(block)) {
                    cleanupInvalidDevice(exchangeDeviceId, "telephone_exchange");
                    continue;
                }

                String otherPrefix = getPrefix(block);
                if (otherPrefix != null && otherPrefix.equals(parentPrefix)) {

                    if (cableNetwork.isConnectedViaCable(currentExchange.getLocation(), block.getLocation())) {
                        return block;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Longest-prefix match over every cached exchange in any world, with no cable check. Example:
     * for number 12345 with exchanges 1, 12 and 129, the result is 12, since 129 is not a prefix
     * of the number. Ties keep the first exchange met, because only a strictly longer prefix
     * replaces the current match.
     */
    public Block findExchangeForPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }

        Block bestMatch = null;
        int bestPrefixLength = 0;

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> exchangeDevices = cacheManager.getDevicesByType("telephone_exchange");

        for (String exchangeDeviceId : exchangeDevices) {
            Location location = cacheManager.getDeviceLocation(exchangeDeviceId);
            if (location != null && location.getWorld() != null) {
                Block block = location.getBlock();
                if (!isTelephoneExchange(block)) {
                    cleanupInvalidDevice(exchangeDeviceId, "telephone_exchange");
                    continue;
                }

                String prefix = getPrefix(block);
                if (prefix != null && phoneNumber.startsWith(prefix)) {
                    if (prefix.length() > bestPrefixLength) {
                        bestMatch = block;
                        bestPrefixLength = prefix.length();
                    }
                }
            }
        }

        return bestMatch;
    }

    /**
     * Same longest-prefix match as findExchangeForPhoneNumber, but limited to exchanges that the
     * cable check links to networkAnchor.
     */
    private Block findBestExchangeInNetwork(Block networkAnchor, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }

        Block bestMatch = null;
        int bestPrefixLength = 0;

        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> exchangeDevices = cacheManager.getDevicesByType("telephone_exchange");

        for (String exchangeDeviceId : exchangeDevices) {
            Location location = cacheManager.getDeviceLocation(exchangeDeviceId);
            if (location != null && location.getWorld() != null) {
                Block block = location.getBlock();
                if (!isTelephoneExchange(block)) {
                    cleanupInvalidDevice(exchangeDeviceId, "telephone_exchange");
                    continue;
                }

                String prefix = getPrefix(block);
                if (prefix != null && phoneNumber.startsWith(prefix)) {

                    if (cableNetwork.isConnectedViaCable(networkAnchor.getLocation(), block.getLocation())) {
                        if (prefix.length() > bestPrefixLength) {
                            bestMatch = block;
                            bestPrefixLength = prefix.length();
                        }
                    }
                }
            }
        }

        return bestMatch;
    }

    /**
     * Returns the exchange followed by its ancestors, nearest first, found through
     * findFlexibleUpstreamExchange. Each step strictly shortens the prefix, so the chain holds at
     * most as many exchanges as the starting prefix has digits.
     */
    private List<Block> getAncestorChain(Block exchange) {
        List<Block> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Block current = exchange;
        while (current != null) {
            String currentId = deviceFinder.generateDeviceId(current);
            if (visited.contains(currentId)) break;
            visited.add(currentId);
            chain.add(current);

            current = findFlexibleUpstreamExchange(current);
        }
        return chain;
    }

    // Parent is the cabled exchange with the longest proper prefix of this exchange's prefix
    private Block findFlexibleUpstreamExchange(Block currentExchange) {
        String currentPrefix = getPrefix(currentExchange);
        if (currentPrefix == null || currentPrefix.length() <= 1) {
            return null;
        }

        String currentExchangeId = deviceFinder.generateDeviceId(currentExchange);
        CacheManager cacheManager = plugin.getCacheManager();
        Set<String> exchangeDevices = cacheManager.getDevicesByType("telephone_exchange");

        // Example: for prefix 123 it tries 12 and then 1, so a missing exchange 12 is skipped and
        // 1 becomes the parent. Within one length, the first cabled match in cache order wins.
        for (int len = currentPrefix.length() - 1; len >= 1; len--) {
            String candidatePrefix = currentPrefix.substring(0, len);
            for (String exchangeDeviceId : exchangeDevices) {
                if (exchangeDeviceId.equals(currentExchangeId)) continue;
                Location location = cacheManager.getDeviceLocation(exchangeDeviceId);
                if (location != null && location.getWorld() != null) {
                    Block block = location.getBlock();
                    if (!isTelephoneExchange(block)) {
                        cleanupInvalidDevice(exchangeDeviceId, "telephone_exchange");
                        continue;
                    }
                    String otherPrefix = getPrefix(block);
                    if (otherPrefix != null && otherPrefix.equals(candidatePrefix)) {
                        if (cableNetwork.isConnectedViaCable(currentExchange.getLocation(), block.getLocation())) {
                            return block;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first exchange on exchange1's chain, nearest first, that also lies on
     * exchange2's chain, which makes it the lowest shared ancestor. Either exchange may itself be
     * the answer, since each chain starts with its own exchange.
     */
    private Block findLCA(Block exchange1, Block exchange2) {
        List<Block> chain1 = getAncestorChain(exchange1);
        List<Block> chain2 = getAncestorChain(exchange2);

        Set<String> chain2Ids = new HashSet<>();
        for (Block b : chain2) {
            chain2Ids.add(deviceFinder.generateDeviceId(b));
        }

        for (Block b : chain1) {
            if (chain2Ids.contains(deviceFinder.generateDeviceId(b))) {
                return b;
            }
        }

        return null;
    }

    // Climbs from the calling exchange up to the common ancestor, then descends to the target exchange
    private List<Block> buildPathThroughLCA(Block fromExchange, Block toExchange, Block lca) {
        List<Block> path = new ArrayList<>();

        String lcaId = deviceFinder.generateDeviceId(lca);

        // Example: from 123 to 15 through 1, the upward list holds 123, 12, 1 and the downward
        // list holds 15, giving the path 123, 12, 1, 15. The ancestor appears once, from the
        // upward list.
        List<Block> upwardPath = new ArrayList<>();
        Block current = fromExchange;
        Set<String> visited = new HashSet<>();
        while (current != null) {
            String currentId = deviceFinder.generateDeviceId(current);
            if (visited.contains(currentId)) break;
            visited.add(currentId);
            upwardPath.add(current);
            if (currentId.equals(lcaId)) break;
            current = findFlexibleUpstreamExchange(current);
        }

        List<Block> downwardPath = new ArrayList<>();
        current = toExchange;
        visited.clear();
        while (current != null) {
            String currentId = deviceFinder.generateDeviceId(current);
            if (visited.contains(currentId)) break;
            visited.add(currentId);
            // Stopping before the add keeps the ancestor out of the downward list, and inserting
            // at index 0 puts the exchanges in top-down order.
            if (currentId.equals(lcaId)) break;
            downwardPath.add(0, current);
            current = findFlexibleUpstreamExchange(current);
        }

        path.addAll(upwardPath);
        path.addAll(downwardPath);

        return path;
    }

    /**
     * Power state is kept by the plugin's power service under the block's device id, not in the
     * block's own data.
     */
    public boolean hasPower(Block block) {
        String deviceId = deviceFinder.generateDeviceId(block);
        return plugin.getPowerService().hasPower(deviceId);
    }

    /**
     * Draws the configured per-call amount; returns false when the power service refuses the draw.
     */
    public boolean consumePower(Block block) {
        String deviceId = deviceFinder.generateDeviceId(block);
        return plugin.getPowerService().consumePower(deviceId, this.powerConsumption);
    }

    /**
     * Reads the telephone health key from any tile-state block without checking its device type;
     * missing data reads as full health, 100.
     */
    public double getDeviceHealth(Block device) {
        if (device.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            NamespacedKey key = pdcManager.getKeys().telephoneHealth();
            Double health = pdc.get(key, PersistentDataType.DOUBLE);
            return health != null ? health : 100.0;
        }
        return 100.0;
    }

    /**
     * Clamps the value to the range 0 to 100 before storing it. Blocks without tile state are left
     * unchanged and no error is raised.
     */
    public void setDeviceHealth(Block device, double health) {
        if (device.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            NamespacedKey key = pdcManager.getKeys().telephoneHealth();
            pdc.set(key, PersistentDataType.DOUBLE, Math.max(0.0, Math.min(100.0, health)));
            tileState.update();
        }
    }

    /**
     * Works like getDeviceHealth but under the exchange health key, so telephone and exchange
     * health never overwrite each other.
     */
    public double getExchangeHealth(Block exchange) {
        if (exchange.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            NamespacedKey key = pdcManager.getKeys().telephoneExchangeHealth();
            Double health = pdc.get(key, PersistentDataType.DOUBLE);
            return health != null ? health : 100.0;
        }
        return 100.0;
    }

    public void setExchangeHealth(Block exchange, double health) {
        if (exchange.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            NamespacedKey key = pdcManager.getKeys().telephoneExchangeHealth();
            pdc.set(key, PersistentDataType.DOUBLE, Math.max(0.0, Math.min(100.0, health)));
            tileState.update();
        }
    }

    /**
     * Returns -1 when the device is already at full health, 0 when the player holds no copper
     * ingots, and otherwise the number of ingots consumed.
     */
    public int repairDevice(Block device, Player player) {
        double currentHealth = getDeviceHealth(device);
        if (currentHealth >= 100.0) {
            return -1;
        }

        return performRepair(currentHealth, player, health -> setDeviceHealth(device, health));
    }

    public int repairExchange(Block exchange, Player player) {
        double currentHealth = getExchangeHealth(exchange);
        if (currentHealth >= 100.0) {
            return -1;
        }

        return performRepair(currentHealth, player, health -> setExchangeHealth(exchange, health));
    }

    /**
     * Example with the default of 20 per ingot: health 55 needs 45, so ceil(2.25) = 3 ingots. A
     * player holding only 2 spends both and ends at 95; one holding 3 or more spends 3 and is
     * capped at 100.
     */
    private int performRepair(double currentHealth, Player player, Consumer<Double> healthSetter) {
        double healthNeeded = 100.0 - currentHealth;
        int ingotsNeeded = (int) Math.ceil(healthNeeded / this.copperIngotRepairAmount);

        int ingotsAvailable = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.COPPER_INGOT) {
                ingotsAvailable += item.getAmount();
            }
        }

        if (ingotsAvailable == 0) {
            return 0;
        }

        int ingotsToUse = Math.min(ingotsNeeded, ingotsAvailable);
        double healthToRestore = ingotsToUse * this.copperIngotRepairAmount;

        int remaining = ingotsToUse;
        // Ingots are taken from stacks in inventory order until the needed count is met.
        for (ItemStack item : player.getInventory().getContents()) {
            if (remaining <= 0) {
                break;
            }
            if (item != null && item.getType() == Material.COPPER_INGOT) {
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                remaining -= take;
            }
        }

        healthSetter.accept(Math.min(100.0, currentHealth + healthToRestore));

        return ingotsToUse;
    }

    /**
     * Example with the defaults and a 40-block path: path damage is 40 × 0.05 = 2.0. The sender
     * loses 1.0 + 2.0 = 3.0, the receiver half of that (1.5), and each routed exchange a flat 0.5
     * whatever the length. Only the sender's player is warned about low health.
     */
    private void applyCallDamage(Block senderDevice, Block receiverDevice, List<Block> routePath, int cableLength, Player sender) {
        double pathDamage = cableLength * this.healthDamagePerBlock;

        double senderDamage = this.healthDamagePerCall + pathDamage;
        double newSenderHealth = Math.max(0.0, getDeviceHealth(senderDevice) - senderDamage);
        setDeviceHealth(senderDevice, newSenderHealth);
        checkAndWarnLowHealth(sender, newSenderHealth, plugin.getLanguageManager().getString("telephone.sender_device"));

        double receiverDamage = (this.healthDamagePerCall * 0.5) + (pathDamage * 0.5);
        double newReceiverHealth = Math.max(0.0, getDeviceHealth(receiverDevice) - receiverDamage);
        setDeviceHealth(receiverDevice, newReceiverHealth);

        for (Block exchange : routePath) {
            double exchangeDamage = this.exchangeHealthDamagePerCall;
            double newExchangeHealth = Math.max(0.0, getExchangeHealth(exchange) - exchangeDamage);
            setExchangeHealth(exchange, newExchangeHealth);
        }
    }

    /**
     * Warns only when health is above 0 and at most 20, so a device at exactly 0 gets no warning.
     * The shown value is truncated, so 12.7 reads as 12.
     */
    private void checkAndWarnLowHealth(Player player, double health, String deviceName) {
        if (player != null && health <= 20.0 && health > 0.0) {
            ErrorMessageHelper.sendLocalizedWarning(
                    player,
                    "warning.telephone.low_health",
                    deviceName,
                    String.valueOf((int) health)
            );
        }
    }

    /**
     * Captured state of a routed call waiting on an overloaded exchange; queuedTime is in
     * wall-clock milliseconds and is used to report the wait when the call connects.
     */
    private static class QueuedCall {
        final Block senderDevice;
        final Block receiverDevice;
        final List<Block> routePath;
        final Message message;
        final Player sender;
        final List<Location> fullCablePath;
        final long queuedTime;

        QueuedCall(Block senderDevice, Block receiverDevice, List<Block> routePath,
                   Message message, Player sender, List<Location> fullCablePath) {
            this.senderDevice = senderDevice;
            this.receiverDevice = receiverDevice;
            this.routePath = routePath;
            this.message = message;
            this.sender = sender;
            this.fullCablePath = fullCablePath;
            this.queuedTime = System.currentTimeMillis();
        }
    }

    private void startQueueProcessor() {
        // First run after 20 ticks, then every 20 ticks, about once per second on the server's
        // main thread.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::processQueuedCalls, 20L, 20L);
    }

    /**
     * Each pass takes at most one call from each exchange's queue, and only if that exchange is
     * under capacity at that moment. Example: three queued calls with room available leave over
     * three passes, about three seconds.
     */
    private void processQueuedCalls() {
        for (Map.Entry<String, Queue<QueuedCall>> entry : exchangeCallQueue.entrySet()) {
            String exchangeId = entry.getKey();
            Queue<QueuedCall> queue = entry.getValue();

            if (queue.isEmpty()) {
                continue;
            }

            if (!isExchangeAvailable(exchangeId)) {
                continue;
            }

            QueuedCall call = queue.poll();
            if (call != null) {
                executeQueuedCall(call);
            }
        }
    }

    /**
     * Prunes old timestamps first, then compares the recent count with exchangeCapacity. An
     * exchange that has never carried a call has no list and is always available.
     */
    private boolean isExchangeAvailable(String exchangeId) {
        cleanupExpiredLoadRecords(exchangeId);
        List<Long> timestamps = exchangeLoadTracker.get(exchangeId);
        if (timestamps == null) {
            return true;
        }
        return timestamps.size() < exchangeCapacity;
    }

    private void cleanupExpiredLoadRecords(String exchangeId) {
        List<Long> timestamps = exchangeLoadTracker.get(exchangeId);
        if (timestamps == null) return;
        // Capacity window is configured in ticks (50 ms each)
        long windowMs = exchangeCapacityWindow * 50L;
        // Example: the default window of 100 ticks is 5000 ms, so with a capacity of 5 a sixth
        // call within 5 seconds finds the exchange full.
        long cutoff = System.currentTimeMillis() - windowMs;
        // removeIf on the synchronized list runs under the list's own lock.
        timestamps.removeIf(t -> t < cutoff);
    }

    private void recordExchangeLoad(String exchangeId) {
        exchangeLoadTracker.computeIfAbsent(exchangeId, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(System.currentTimeMillis());
    }

    private Block checkRouteCapacity(List<Block> routePath) {
        for (Block exchange : routePath) {
            String exchangeId = deviceFinder.generateDeviceId(exchange);
            if (!isExchangeAvailable(exchangeId)) {
                return exchange;
            }
        }
        return null;
    }

    /**
     * The limit counts calls already waiting, so with the default of 10 an eleventh waiting call
     * is refused and the caller reports a full queue.
     */
    private boolean enqueueCall(Block overloadedExchange, QueuedCall call, Player sender) {
        String exchangeId = deviceFinder.generateDeviceId(overloadedExchange);
        Queue<QueuedCall> queue = exchangeCallQueue.computeIfAbsent(exchangeId, k -> new ConcurrentLinkedQueue<>());

        if (queue.size() >= this.exchangeMaxQueueSize) {
            return false;
        }

        queue.offer(call);
        return true;
    }

    /**
     * Runs a queued call without routing again. It checks that both telephones still exist and the
     * sender has power, then draws only the receiver's share; the exchange power and health checks
     * made at dial time are not repeated. A failed check drops the call for good and tells the
     * sender if they are online.
     */
    private void executeQueuedCall(QueuedCall call) {
        if (!isTelephoneDevice(call.senderDevice) || !isTelephoneDevice(call.receiverDevice)) {
            if (call.sender != null && call.sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(call.sender, "error.telephone.queued_device_gone");
            }
            return;
        }

        if (!hasPower(call.senderDevice)) {
            if (call.sender != null && call.sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(call.sender, "error.telephone.queued_sender_no_power");
            }
            return;
        }

        String receiverDeviceId = deviceFinder.generateDeviceId(call.receiverDevice);
        if (!plugin.getPowerService().consumePower(receiverDeviceId, this.receivePowerConsumption)) {
            if (call.sender != null && call.sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(call.sender, "error.telephone.queued_receiver_no_power");
            }
            return;
        }

        // Load is recorded before sending, so this call already counts against capacity on the
        // next pass.
        for (Block exchange : call.routePath) {
            String exchangeId = deviceFinder.generateDeviceId(exchange);
            recordExchangeLoad(exchangeId);
        }

        int cableLength = call.fullCablePath.size();
        // Same delay rule as a direct call, using the path length captured at queue time.
        long delay = (long) (cableLength * 20 / signalSpeed);
        if (delay < 10) delay = 10;

        Location senderLoc = call.senderDevice.getLocation();
        Location receiverLoc = call.receiverDevice.getLocation();
        plugin.getSoundManager().playTelephoneTransmission(senderLoc, receiverLoc, delay);

        if (!call.fullCablePath.isEmpty()) {
            plugin.getParticleManager().showCableTransmission(call.fullCablePath, Color.LIME, 2);
        }
        plugin.getParticleManager().showTelephoneTransmission(senderLoc, receiverLoc, delay);

        messageStorageService.storeMessageDelayed(
                call.message,
                delay,
                () -> plugin.getSystemRegistry()
                        .getSystem(call.message.getSystemType())
                        .receiveMessage(call.message.getReceiver(), call.message)
        );

        applyCallDamage(call.senderDevice, call.receiverDevice, call.routePath, cableLength, call.sender);

        if (call.sender != null && call.sender.isOnline()) {
            // Whole seconds since queuing, truncated, so a call queued 2.9 s ago reports 2.
            long waitTime = (System.currentTimeMillis() - call.queuedTime) / 1000;
            ErrorMessageHelper.sendLocalizedSuccess(call.sender, "success.telephone.queued_connected", String.valueOf(waitTime));
        }
    }

    /**
     * Overload wear comes on top of per-call wear: a queued call that later runs also goes through
     * applyCallDamage.
     */
    private void applyOverloadDamage(Block exchange) {
        double currentHealth = getExchangeHealth(exchange);
        double damage = this.exchangeHealthDamagePerCall * this.exchangeOverloadDamageMultiplier;
        setExchangeHealth(exchange, Math.max(0.0, currentHealth - damage));
    }
}
