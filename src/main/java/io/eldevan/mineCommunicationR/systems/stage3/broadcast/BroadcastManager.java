package io.eldevan.mineCommunicationR.systems.stage3.broadcast;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages broadcast system operations including power, coverage, and message sending.
 */
public class BroadcastManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;

    // Configuration values
    private final double minHeight;
    private final double heightBonusPerBlock;
    private final double heightBonusCap;
    private final double weatherMultiplierClear;
    private final double weatherMultiplierRain;
    private final double weatherMultiplierThunder;
    private final double signalSpeed;
    private final double attenuationFactor;

    public BroadcastManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);

        // Load configuration
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // These values are read once here, so changes to these keys only take effect for a newly
        // built manager. Per-level range and consumption are re-read on every call instead.
        this.minHeight = config.getDouble("systems.broadcast.min_height", 10.0);
        this.heightBonusPerBlock = config.getDouble("systems.broadcast.height_bonus_per_block", 5.0);
        this.heightBonusCap = config.getDouble("systems.broadcast.height_bonus_cap", 200.0);
        this.weatherMultiplierClear = config.getDouble("systems.broadcast.weather_multiplier_clear", 1.0);
        this.weatherMultiplierRain = config.getDouble("systems.broadcast.weather_multiplier_rain", 0.8);
        this.weatherMultiplierThunder = config.getDouble("systems.broadcast.weather_multiplier_thunder", 0.6);
        this.signalSpeed = config.getDouble("systems.broadcast.signal_speed", 50.0);
        this.attenuationFactor = config.getDouble("systems.broadcast.attenuation_factor", 0.002);
    }

    /**
     * Check if the device is a broadcast radio.
     *
     * @param block Device block
     * @return true if it is a broadcast radio
     */
    public boolean isBroadcastDevice(Block block) {
        return deviceValidationHelper.isDeviceOfType(block, "broadcast");
    }

    /**
     * Get the device power level.
     *
     * @param device Device block
     * @return Power level, or null if the block is not a broadcast device
     */
    public BroadcastPowerLevel getDevicePowerLevel(Block device) {
        if (!isBroadcastDevice(device)) {
            return null;
        }

        PersistentDataContainer pdc = pdcManager.getBlockPDC(device);
        if (pdc == null) {
            // A missing container, a missing key or an unknown stored name all fall back to LOW.
            // So null is returned only for blocks that are not broadcast devices.
            return BroadcastPowerLevel.LOW; // Fallback
        }

        String levelStr = pdc.get(new NamespacedKey(plugin, "broadcast_power_level"), PersistentDataType.STRING);
        if (levelStr == null) {
            return BroadcastPowerLevel.LOW; // Fallback
        }

        try {
            return BroadcastPowerLevel.valueOf(levelStr);
        } catch (IllegalArgumentException e) {
            return BroadcastPowerLevel.LOW; // Fallback
        }
    }

    /**
     * Set the device power level.
     *
     * @param device Device block
     * @param level  Power level
     * @return true if successfully set
     */
    public boolean setDevicePowerLevel(Block device, BroadcastPowerLevel level) {
        if (!isBroadcastDevice(device)) {
            return false;
        }

        // getState() is a snapshot, and update() writes it back to the block. A block without tile
        // state cannot hold the level and returns false.
        if (device.getState() instanceof TileState state) {
            PersistentDataContainer pdc = state.getPersistentDataContainer();
            // The enum constant name is stored and read back with valueOf. Renaming a constant
            // makes existing devices read as LOW.
            pdc.set(new NamespacedKey(plugin, "broadcast_power_level"), PersistentDataType.STRING, level.name());
            state.update();
            return true;
        }

        return false;
    }

    /**
     * Check if device height is sufficient.
     *
     * @param block Device block
     * @return true if height is sufficient
     */
    public boolean checkHeight(Block block) {
        Location loc = block.getLocation();
        int blockX = loc.getBlockX();
        int blockY = loc.getBlockY();
        int blockZ = loc.getBlockZ();

        // Check surrounding terrain to calculate average height
        int totalHeight = 0;
        int count = 0;
        // Radius 2 covers a 5x5 square. Skipping the centre leaves 24 columns, so the device's own
        // column never raises the average.
        int radius = 2; // 5x5 area

        for (int x = blockX - radius; x <= blockX + radius; x++) {
            for (int z = blockZ - radius; z <= blockZ + radius; z++) {
                if (x == blockX && z == blockZ) {
                    continue; // Skip center block
                }

                // Get highest block at this position
                int highestY = block.getWorld().getHighestBlockYAt(x, z);
                totalHeight += highestY;
                count++;
            }
        }

        if (count == 0) {
            return false; // Invalid
        }

        double averageHeight = (double) totalHeight / count;
        // Round up for consistent height checking
        int minHeightBlocks = (int) Math.ceil(minHeight);
        // For example, neighbours averaging 64.2 round up to 65. With min_height 10 the required
        // height is 75, so a device at Y 75 passes and one at Y 74 fails.
        int requiredHeight = (int) Math.ceil(averageHeight) + minHeightBlocks;

        return blockY >= requiredHeight;
    }

    /**
     * Calculate height bonus.
     *
     * @param block Device block
     * @return Height bonus (number of blocks)
     */
    private double calculateHeightBonus(Block block) {
        Location loc = block.getLocation();
        int blockY = loc.getBlockY();

        // Use the same logic as checkHeight for consistency
        int totalHeight = 0;
        int count = 0;
        int radius = 2;

        for (int x = loc.getBlockX() - radius; x <= loc.getBlockX() + radius; x++) {
            for (int z = loc.getBlockZ() - radius; z <= loc.getBlockZ() + radius; z++) {
                if (x == loc.getBlockX() && z == loc.getBlockZ()) {
                    continue;
                }

                // Get highest Y at this position
                int highestY = block.getWorld().getHighestBlockYAt(x, z);

                totalHeight += highestY;
                count++;
            }
        }

        if (count == 0) {
            return 0;
        }

        double averageHeight = (double) totalHeight / count;
        // Use ceiling for consistency with checkHeight
        int minHeightBlocks = (int) Math.ceil(minHeight);
        int requiredHeight = (int) Math.ceil(averageHeight) + minHeightBlocks;

        int extraHeight = blockY - requiredHeight;
        if (extraHeight <= 0) {
            return 0;
        }

        // For example, a device at Y 80 with a required height of 75 has 5 extra blocks. At 5.0
        // per block that gives 25. With the default cap of 200, the bonus stops growing after 40
        // extra blocks.
        double bonus = extraHeight * heightBonusPerBlock;
        return Math.min(bonus, heightBonusCap);
    }

    /**
     * Get weather multiplier.
     *
     * @param world Minecraft world
     * @return Weather multiplier
     */
    private double getWeatherMultiplier(World world) {
        // Thunder is tested before storm so that the thunder multiplier applies when both flags
        // are set.
        if (world.isThundering()) {
            return weatherMultiplierThunder;
        } else if (world.hasStorm()) {
            return weatherMultiplierRain;
        }
        return weatherMultiplierClear;
    }

    /**
     * Calculate coverage range.
     *
     * @param device Device block
     * @return Actual coverage range
     */
    public double calculateCoverageRange(Block device) {
        BroadcastPowerLevel level = getDevicePowerLevel(device);
        if (level == null) {
            level = BroadcastPowerLevel.LOW;
        }

        // Get base range (read from config, fallback to enum value)
        double baseRange = getPowerLevelBaseRange(level);

        // Add height bonus
        double heightBonus = calculateHeightBonus(device);

        // Apply weather multiplier
        double weatherMultiplier = getWeatherMultiplier(device.getWorld());

        // For example, MEDIUM (100) plus a bonus of 25 in rain (0.8) gives a range of 100 blocks.
        return (baseRange + heightBonus) * weatherMultiplier;
    }

    /**
     * Get base range for power level (read from config, fallback to enum value).
     *
     * @param level Power level
     * @return Base range
     */
    private double getPowerLevelBaseRange(BroadcastPowerLevel level) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // For example, HIGH reads systems.broadcast.power_levels.high.base_range, defaulting to
        // 200.
        String key = "systems.broadcast.power_levels." + level.getConfigKey() + ".base_range";
        return config.getDouble(key, level.getBaseRange());
    }

    /**
     * Get power consumption for power level (read from config, fallback to enum value).
     *
     * @param level Power level
     * @return Power consumption per send
     */
    private double getPowerLevelConsumption(BroadcastPowerLevel level) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String key = "systems.broadcast.power_levels." + level.getConfigKey() + ".power_consumption_per_send";
        return config.getDouble(key, level.getPowerConsumption());
    }

    /**
     * Send broadcast message.
     *
     * @param message Message to be sent
     * @return true if sent successfully
     */
    public boolean sendMessage(Message message) {
        Player sender = plugin.getServer().getPlayer(message.getSender());
        // An offline sender gets neither a message nor a power charge.
        if (sender == null) {
            return false;
        }

        // Validate broadcast device
        Block device = deviceValidationHelper.getAndValidateDevice(
                message.getDeviceId(), "broadcast");
        if (device == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.broadcast.invalid_device");
            return false;
        }

        // Check height
        if (!checkHeight(device)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.broadcast.height_insufficient",
                    String.valueOf((int) minHeight));
            return false;
        }

        // Get power level and consumption
        BroadcastPowerLevel level = getDevicePowerLevel(device);
        if (level == null) {
            level = BroadcastPowerLevel.LOW;
        }
        double powerConsumption = getPowerLevelConsumption(level);

        // Check and consume power
        String deviceId = deviceFinder.generateDeviceId(device);
        // Power is taken before anyone is looked up. From here on the send counts as done even if
        // nobody hears it.
        if (!plugin.getPowerService().consumePower(deviceId, powerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.broadcast.no_power");
            return false;
        }

        // Calculate coverage range
        double coverageRange = calculateCoverageRange(device);
        Location deviceLoc = device.getLocation();

        // Find players within usable range
        List<Player> playersInRange = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players in other worlds are skipped before measuring, since Location.distance throws
            // for locations in different worlds.
            if (!player.getWorld().equals(device.getWorld())) {
                continue;
            }

            double distance = player.getLocation().distance(deviceLoc);
            // The edge of the range is inclusive. The sender is also an online player and receives
            // their own broadcast when in range.
            if (distance <= coverageRange) {
                playersInRange.add(player);
            }
        }

        if (playersInRange.isEmpty()) {
            ErrorMessageHelper.sendLocalizedWarning(sender, "warning.broadcast.no_players");
            return true; // Return true because power has been consumed
        }

        // Play sound and particles at source
        if (plugin.getEffectConfig().isSoundEnabled()) {
            plugin.getSoundManager().playBroadcastSendSound(deviceLoc);
        }
        if (plugin.getEffectConfig().isParticlesEnabled()) {
            plugin.getParticleManager().showBroadcastSendParticle(deviceLoc, coverageRange);
        }

        // Send message to players within range
        Component originalContent = message.getContent();
        String senderName = sender.getName();

        for (Player receiver : playersInRange) {
            double distance = receiver.getLocation().distance(deviceLoc);

            // Apply distance attenuation
            double attenuation = MessageDistortionService.calculateDistanceBasedAttenuation(
                    distance, attenuationFactor);
            // Attenuation and distortion are worked out per receiver, so each hears a separately
            // distorted copy depending on distance.
            Component distortedContent = MessageDistortionService.applyDistortion(
                    originalContent, attenuation,
                    MessageDistortionService.DistortionType.RANDOM_CHAR_REPLACEMENT
            );

            // Calculate transmission delay
            long delayTicks = Math.max(1, (long) ((distance / signalSpeed) * 20));

            // Schedule delayed message delivery
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Serialize distorted content to plain text
                String plainText = PlainTextComponentSerializer.plainText()
                        .serialize(distortedContent);

                // Send message to receiver
                receiver.sendMessage(
                        Component
                                .text("[" + plugin.getLanguageManager().getString("broadcast.prefix") + "] ")
                                .color(NamedTextColor.GOLD)
                                .append(Component
                                        .text(senderName + ": ")
                                        .color(NamedTextColor.YELLOW))
                                .append(Component
                                        .text(plainText)
                                        .color(NamedTextColor.WHITE))
                );

                // Play receive sound and particles
                if (plugin.getEffectConfig().isSoundEnabled()) {
                    plugin.getSoundManager().playBroadcastReceiveSound(receiver);
                }
                if (plugin.getEffectConfig().isParticlesEnabled()) {
                    plugin.getParticleManager().showBroadcastReceiveParticle(receiver);
                }
            }, delayTicks);
        }

        // The count covers everyone scheduled to receive, although delivery is still pending.
        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.broadcast.message_sent",
                String.valueOf(playersInRange.size()));

        // Grant advancement for sending broadcast
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage3/area_broadcast");
        }

        return true;
    }
}
