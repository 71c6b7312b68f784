/*
 * Turns blocks into registered communication devices and removes them again. The two create paths
 * both validate the device type and its placement, then stamp type, name and owner into the
 * block's persistent data container. After that they adjust the block data for some types, index
 * the device in the cache with a JSON record, and create a power station when the type maps to
 * one. createDevice places the block itself, while registerPlacedDevice works on a block already
 * in the world and also awards advancements. syncDeviceFromPdc rebuilds a missing cache entry from
 * the block's stored data, and the unregister methods drop entries again. The block's container
 * and the cache entry are linked only by the ID DeviceFinder derives from the block.
 */
package io.eldevan.mineCommunicationR.core.device;

import com.google.gson.Gson;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.power.station.PowerStationType;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.DaylightDetector;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class DeviceRegistryService {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    /**
     * Used only to serialise the per-device data map in buildDeviceDataJson.
     */
    private final Gson gson = new Gson();

    public DeviceRegistryService(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        // Registration, recovery and removal all look entries up by the ID this derives from the
        // block, so they rely on it giving the same ID for the same block each time.
        this.deviceFinder = new DeviceFinder(plugin);
    }

    /**
     * Places the block itself and rolls it back if it cannot hold persistent data. Validation runs
     * before any world change, so a rejected height or world leaves the block untouched. This path
     * neither grants placement advancements nor consumes the player's item.
     */
    public DeviceCreationResult createDevice(Player player, Location location, String deviceType, String deviceName) {
        Material material = DeviceTypeUtils.getMaterialForDeviceType(deviceType);
        if (material == null) {
            return DeviceCreationResult.failure(plugin.getLanguageManager().getString("error.device_registry.invalid_device_type", deviceType));
        }

        String preValidationError = validateBeforePlace(location, deviceType);
        if (preValidationError != null) {
            return DeviceCreationResult.failure(preValidationError);
        }

        Block block = location.getBlock();
        // Snapshot taken before setType so the old block can be restored on the unsupported-block
        // branch.
        BlockState previousState = block.getState();
        block.setType(material);

        // The earlier snapshot still reflects the old block type, so the state is fetched again to
        // get the new tile entity.
        BlockState state = block.getState();
        if (state instanceof TileState tileState) {
            writePDC(tileState, deviceType, deviceName, player.getUniqueId());
            // The tile snapshot is written back before handleSpecialDeviceSetup changes block
            // data; updating it afterwards would write the snapshot's older block data over those
            // changes.
            tileState.update();

            handleSpecialDeviceSetup(block, deviceType);

            String deviceId = deviceFinder.generateDeviceId(block);
            // The cache entry exists before the power station and advancement checks run, so the
            // counts they read already include this device.
            registerToCache(deviceId, deviceType, block.getLocation(), deviceName, player.getUniqueId());
            handlePowerStationRegistration(player, location, deviceType);
            return DeviceCreationResult.success(deviceId, block);
        }

        // The placed block cannot hold persistent data, so restore what was there before
        previousState.update(true);
        return DeviceCreationResult.failure(plugin.getLanguageManager().getString("error.device_registry.block_not_supported"));
    }

    /**
     * Same flow as createDevice but for a block the player already placed, so nothing is placed or
     * rolled back here. The material lookup only rejects unknown types; the block's actual type is
     * not compared with it. It additionally grants the per-type placement advancement and the
     * network node count advancement.
     */
    public DeviceCreationResult registerPlacedDevice(Player player, Location location, String deviceType, String deviceName) {
        Material material = DeviceTypeUtils.getMaterialForDeviceType(deviceType);
        if (material == null) {
            return DeviceCreationResult.failure(plugin.getLanguageManager().getString("error.device_registry.invalid_device_type", deviceType));
        }

        String preValidationError = validateBeforePlace(location, deviceType);
        if (preValidationError != null) {
            return DeviceCreationResult.failure(preValidationError);
        }

        Block block = location.getBlock();
        BlockState state = block.getState();
        if (state instanceof TileState tileState) {
            writePDC(tileState, deviceType, deviceName, player.getUniqueId());
            tileState.update();

            handleSpecialDeviceSetup(block, deviceType);

            String deviceId = deviceFinder.generateDeviceId(block);
            registerToCache(deviceId, deviceType, block.getLocation(), deviceName, player.getUniqueId());
            handlePowerStationRegistration(player, location, deviceType);
            grantDevicePlacementAdvancement(player, deviceType);
            checkNetworkArchitectAdvancement(player, deviceType);
            return DeviceCreationResult.success(deviceId, block);
        }

        return DeviceCreationResult.failure(plugin.getLanguageManager().getString("error.device_registry.block_not_supported"));
    }

    /**
     * The owner is stored as a UUID string, which syncDeviceFromPdc parses back with
     * UUID.fromString.
     */
    private void writePDC(TileState tileState, String deviceType, String deviceName, UUID owner) {
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        StorageKeys keys = pdcManager.getKeys();
        pdc.set(keys.mineCommunication(), PersistentDataType.BOOLEAN, true);
        pdc.set(keys.mineCommunicationBlock(), PersistentDataType.STRING, deviceType);
        pdc.set(keys.deviceName(), PersistentDataType.STRING, deviceName);
        pdc.set(keys.deviceOwner(), PersistentDataType.STRING, owner.toString());
    }

    /**
     * Beacons are forced to the unlit state and base stations to an inverted daylight detector.
     * Block data is only written when it differs, so an already unlit beacon or inverted detector
     * causes no block update.
     */
    private void handleSpecialDeviceSetup(Block block, String deviceType) {
        if ("beacon".equals(deviceType) && block.getBlockData() instanceof Lightable lightable && lightable.isLit()) {
            lightable.setLit(false);
            block.setBlockData(lightable);
        }

        if ("base_station".equals(deviceType) && block.getBlockData() instanceof DaylightDetector detector && !detector.isInverted()) {
            detector.setInverted(true);
            block.setBlockData(detector);
        }
    }

    /**
     * Does nothing for types that PowerStationType does not map to a station; otherwise it creates
     * the station and then rechecks the power engineer advancement.
     */
    private void handlePowerStationRegistration(Player player, Location location, String deviceType) {
        PowerStationType powerType = PowerStationType.fromDeviceType(deviceType);
        if (powerType == null) {
            return;
        }
        plugin.getPowerManager().createStation(powerType, location);
        checkPowerEngineerAdvancement(player);
    }

    /**
     * Used during recovery from stored data, where there is no player to award anything to.
     */
    private void handlePowerStationRegistrationWithoutAdvancement(Location location, String deviceType) {
        PowerStationType powerType = PowerStationType.fromDeviceType(deviceType);
        if (powerType == null) {
            return;
        }
        plugin.getPowerManager().createStation(powerType, location);
    }

    /**
     * Counts how many of the four power station types the player owns at least one of, giving 0 to
     * 4. For example, two thermal stations and one solar station give 2, whatever the number of
     * stations.
     */
    private void checkPowerEngineerAdvancement(Player player) {
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager == null) {
            return;
        }

        CacheManager cacheManager = plugin.getCacheManager();
        int typesBuilt = 0;
        String[] powerStationTypes = {"power_thermal", "power_hydro", "power_geothermal", "power_solar"};

        for (String type : powerStationTypes) {
            Map<String, Location> devices = cacheManager.findDevicesByTypeOwnedBy(type, player.getUniqueId());
            if (!devices.isEmpty()) {
                typesBuilt++;
            }
        }

        advManager.checkPowerEngineer(player, typesBuilt);
    }

    /**
     * Only placing one of the six network types triggers the check. The count is the total number
     * of devices the player owns across all six types, not the number of distinct types. For
     * example, three telegraphs and one fiber node plus a newly placed telephone give 5.
     */
    private void checkNetworkArchitectAdvancement(Player player, String deviceType) {
        String[] networkDeviceTypes = {"telegraph", "telephone", "telephone_exchange", "fiber", "base_station", "quantum"};
        boolean isNetworkDevice = false;
        for (String type : networkDeviceTypes) {
            if (type.equals(deviceType)) {
                isNetworkDevice = true;
                break;
            }
        }

        if (!isNetworkDevice) {
            return;
        }

        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager == null) {
            return;
        }

        CacheManager cacheManager = plugin.getCacheManager();
        int nodeCount = 0;

        for (String type : networkDeviceTypes) {
            Map<String, Location> devices = cacheManager.findDevicesByTypeOwnedBy(type, player.getUniqueId());
            nodeCount += devices.size();
        }

        advManager.checkNetworkArchitect(player, nodeCount);
    }

    /**
     * Records location, then the JSON data, then forces a save of that entry instead of waiting
     * for a later flush. Satellite and quantum devices are also handed to their systems.
     */
    private void registerToCache(String deviceId, String deviceType, Location location,
                                  String deviceName, UUID owner) {
        plugin.getCacheManager().registerDevice(deviceId, deviceType, location);
        String json = buildDeviceDataJson(deviceName, owner, deviceType);
        plugin.getCacheManager().updateDeviceData(deviceId, json);
        plugin.getCacheManager().saveDeviceDataImmediately(deviceId);

        if ("satellite".equals(deviceType)) {
            handleGroundStationRegistration(deviceId, owner, location);
        }
        // Quantum nodes are registered with their owner and world, which decoherence notices and
        // cross-world checks read.
        if ("quantum".equals(deviceType)
                && plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM) instanceof QuantumSystem qs) {
            // Does nothing when the quantum system is missing or not a QuantumSystem.
            qs.getQuantumManager().registerNode(deviceId, owner, location.getWorld().getName());
        }
    }

    /**
     * Silently does nothing when no SatelliteSystem is registered, so the cache entry still exists
     * without a ground station record.
     */
    private void handleGroundStationRegistration(String stationId, UUID owner, Location location) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (satelliteSystem instanceof SatelliteSystem ss) {
            ss.getGroundStationManager().registerGroundStation(stationId, owner, location);
        }
    }

    /**
     * LinkedHashMap keeps the keys in the order name, owner, type in the produced JSON.
     */
    private String buildDeviceDataJson(String deviceName, UUID owner, String deviceType) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("name", deviceName);
        data.put("owner", owner != null ? owner.toString() : null);
        data.put("type", deviceType);
        return gson.toJson(data);
    }

    /**
     * Returns a localized error message, or null when placement is allowed. Only beacon, broadcast
     * and satellite types have placement rules.
     */
    private String validateBeforePlace(Location location, String deviceType) {
        if ("beacon".equals(deviceType)) {
            return validateBeaconHeight(location);
        }

        if ("broadcast".equals(deviceType)) {
            return validateBroadcastHeight(location);
        }

        if ("satellite".equals(deviceType)) {
            return validateGroundStationWorld(location);
        }

        return null;
    }

    /**
     * Satellite ground stations are only accepted in the world whose name is exactly "world".
     */
    private String validateGroundStationWorld(Location location) {
        if (location == null || location.getWorld() == null) {
            return plugin.getLanguageManager().getString("error.device_registry.invalid_location");
        }
        if (!"world".equals(location.getWorld().getName())) {
            return plugin.getLanguageManager().getString("error.device_registry.ground_station_world_only");
        }
        return null;
    }

    /**
     * Requires the device to stand at least the configured height above the surrounding terrain. A
     * fractional setting rounds up, so 10.5 requires 11 blocks.
     */
    private String validateBeaconHeight(Location location) {
        double minHeight = plugin.getConfigManager().getConfig().getDouble("systems.beacon.min_height", 10.0);
        int minHeightBlocks = (int) Math.ceil(minHeight);

        int beaconX = location.getBlockX();
        int beaconY = location.getBlockY();
        int beaconZ = location.getBlockZ();

        int radius = 2;
        int totalHeight = 0;
        int count = 0;

        // Average the surrounding terrain height, skipping the device's own column
        for (int x = beaconX - radius; x <= beaconX + radius; x++) {
            for (int z = beaconZ - radius; z <= beaconZ + radius; z++) {
                if (x == beaconX && z == beaconZ) continue;

                // The highest block Y is taken for each of the 24 columns of the 5x5 square around
                // the device, excluding the device's own column.
                int highestY = location.getWorld().getHighestBlockYAt(x, z);
                totalHeight += highestY;
                count++;
            }
        }

        if (count == 0) {
            return plugin.getLanguageManager().getString("error.device_registry.cannot_detect_terrain");
        }

        double averageHeight = (double) totalHeight / count;
        // Worked example: the 24 columns sum to 1540, averaging about 64.17, which rounds up to
        // 65; with min_height 10 the device needs Y 75, so Y 74 is rejected.
        int requiredHeight = (int) Math.ceil(averageHeight) + minHeightBlocks;

        if (beaconY < requiredHeight) {
            return plugin.getLanguageManager().getString("error.device_registry.beacon_height_insufficient",
                String.format("%.0f", minHeight), String.valueOf(beaconY), String.valueOf(requiredHeight));
        }

        return null;
    }

    /**
     * Applies the same terrain-average rule as validateBeaconHeight, using the broadcast config
     * key and message. For example, an average of 64.17 with min_height 10 requires Y 75.
     */
    private String validateBroadcastHeight(Location location) {
        double minHeight = plugin.getConfigManager().getConfig().getDouble("systems.broadcast.min_height", 10.0);
        int minHeightBlocks = (int) Math.ceil(minHeight);

        int blockX = location.getBlockX();
        int blockY = location.getBlockY();
        int blockZ = location.getBlockZ();

        int radius = 2;
        int totalHeight = 0;
        int count = 0;

        // Average the surrounding terrain height, skipping the device's own column
        for (int x = blockX - radius; x <= blockX + radius; x++) {
            for (int z = blockZ - radius; z <= blockZ + radius; z++) {
                if (x == blockX && z == blockZ) continue;

                int highestY = location.getWorld().getHighestBlockYAt(x, z);
                totalHeight += highestY;
                count++;
            }
        }

        if (count == 0) {
            return plugin.getLanguageManager().getString("error.device_registry.cannot_detect_terrain");
        }

        double averageHeight = (double) totalHeight / count;
        int requiredHeight = (int) Math.ceil(averageHeight) + minHeightBlocks;

        if (blockY < requiredHeight) {
            return plugin.getLanguageManager().getString("error.device_registry.broadcast_height_insufficient",
                String.format("%.0f", minHeight), String.valueOf(blockY), String.valueOf(requiredHeight));
        }

        return null;
    }

    /**
     * Recreates the cache entry for a device block that has stored data but no cached location. It
     * returns true only when an entry was added. It returns false for non-device blocks, blocks
     * with no stored type, devices that are already cached, and blocks that are not tile states.
     */
    public boolean syncDeviceFromPdc(Block block) {
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return false;
        }

        String deviceType = pdcManager.getBlockType(block);
        if (deviceType == null || deviceType.isEmpty()) {
            return false;
        }

        String deviceId = deviceFinder.generateDeviceId(block);
        Location cachedLocation = plugin.getCacheManager().getDeviceLocation(deviceId);
        if (cachedLocation != null) {
            return false;
        }

        if (!(block.getState() instanceof TileState tileState)) {
            return false;
        }

        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        StorageKeys keys = pdcManager.getKeys();

        String deviceName = pdc.get(keys.deviceName(), PersistentDataType.STRING);
        String ownerStr = pdc.get(keys.deviceOwner(), PersistentDataType.STRING);

        if (deviceName == null) {
            // A missing name is replaced by a localized placeholder so the JSON record always has
            // a name.
            deviceName = plugin.getLanguageManager().getString("error.device_registry.recovered_device");
        }

        UUID owner;
        try {
            // A missing or malformed owner string yields a random UUID rather than failing the
            // recovery.
            owner = ownerStr != null ? UUID.fromString(ownerStr) : UUID.randomUUID();
        } catch (IllegalArgumentException e) {
            owner = UUID.randomUUID();
        }

        registerToCache(deviceId, deviceType, block.getLocation(), deviceName, owner);
        // Uses the variant without advancement checks because no player is involved in recovery.
        handlePowerStationRegistrationWithoutAdvancement(block.getLocation(), deviceType);

        plugin.getLogger().info("Restored device index from PDC: " + deviceId);
        return true;
    }

    /**
     * Reads the device type from the block's stored data. It must therefore run while the block
     * still carries that data, before it is broken or replaced.
     */
    public void unregisterDevice(Block block) {
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return;
        }

        String deviceId = deviceFinder.generateDeviceId(block);
        String deviceType = pdcManager.getBlockType(block);

        // For satellites the ground station is removed from the satellite system before the cache
        // entry is dropped.
        if ("satellite".equals(deviceType)) {
            handleGroundStationUnregistration(deviceId);
        }

        plugin.getCacheManager().unregisterDevice(deviceId);
    }

    private void handleGroundStationUnregistration(String stationId) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (satelliteSystem instanceof SatelliteSystem ss) {
            // The carrier manager is told about the removal before the ground station record
            // itself is unregistered.
            ss.getCarrierManager().onGroundStationRemoved(stationId);
            ss.getGroundStationManager().unregisterGroundStation(stationId);
        }
    }

    /**
     * Only removes the cache entry. With no block to read the type from, the satellite ground
     * station cleanup done by the block form does not happen here.
     */
    public void unregisterDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        plugin.getCacheManager().unregisterDevice(deviceId);
    }

    /**
     * Types not listed here, such as the power stations, get no placement advancement from this
     * method.
     */
    private void grantDevicePlacementAdvancement(Player player, String deviceType) {
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager == null) {
            return;
        }

        String advancementId = switch (deviceType) {
            case "messenger" -> "stage1/build_post_office";
            case "beacon" -> "stage2/build_beacon";
            case "telegraph" -> "stage2/build_telegraph";
            case "telephone" -> "stage2/build_telephone";
            case "telephone_exchange" -> "stage2/build_exchange";
            case "radio" -> "stage3/build_radio";
            case "broadcast" -> "stage3/build_broadcast";
            case "fiber" -> "stage3/build_fiber";
            case "base_station" -> "stage4/build_base_station";
            case "satellite" -> "stage4/build_ground_station";
            case "quantum" -> "stage4/build_quantum";
            default -> null;
        };

        if (advancementId != null) {
            advManager.grantAndCheckStage(player, advancementId);
        }
    }

    /**
     * Removes one of the plugin's items from the main hand, but only when it matches the expected
     * material and carries the plugin marker. When the stack reaches 0, the slot is cleared by
     * setting it to null instead of leaving an empty stack.
     */
    public void consumeCreationItem(Player player, Material expectedMaterial) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() != expectedMaterial || !pdcManager.isMineCommunicationItem(hand)) {
            return;
        }
        hand.setAmount(Math.max(0, hand.getAmount() - 1));
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
    }

    /**
     * Immutable outcome of a create call. Success carries the device ID and block with a null
     * message, while failure carries only the message with null ID and block.
     */
    public static class DeviceCreationResult {
        private final boolean success;
        private final String errorMessage;
        private final String deviceId;
        private final Block block;

        private DeviceCreationResult(boolean success, String errorMessage, String deviceId, Block block) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.deviceId = deviceId;
            this.block = block;
        }

        public static DeviceCreationResult success(String deviceId, Block block) {
            return new DeviceCreationResult(true, null, deviceId, block);
        }

        public static DeviceCreationResult failure(String errorMessage) {
            return new DeviceCreationResult(false, errorMessage, null, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public Block getBlock() {
            return block;
        }
    }
}
