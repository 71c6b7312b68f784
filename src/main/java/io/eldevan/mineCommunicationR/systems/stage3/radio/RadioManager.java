/*
 * Tracks radio tuning and delivers radio messages between radio blocks. Each device's frequency
 * lives in its block's persistent data under "radio_frequency"; when it is missing, the midpoint
 * of the configured range is used and written back. sendMessage checks the sender's device,
 * charges power and picks the band from the frequency. It then keeps only cached radio devices in
 * range that are tuned to the exact same value and pass the line-of-sight or penetration test, and
 * schedules a distorted, delayed copy for each receiver that still has power. The
 * frequencyChannels and playerFrequencies maps are filled only by setPlayerFrequency, and
 * calculateFrequencyInterference reads them.
 */
package io.eldevan.mineCommunicationR.systems.stage3.radio;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;
import io.eldevan.mineCommunicationR.core.util.LocationUtils;
import io.eldevan.mineCommunicationR.core.util.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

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
 * 管理无线电系统通信和设备
 */
public class RadioManager {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;

    // 频率范围配置（MHz）
    private final double frequencyRangeMin;
    /**
     * Together with frequencyRangeMin, used only to derive the default frequency for untuned
     * devices: with the defaults, (88 + 108) / 2 = 98.0 MHz, which RadioBand.fromFrequency places
     * in FM. Whether a frequency is valid is decided by the band table, not by these bounds.
     */
    private final double frequencyRangeMax;

    // 传播与损耗参数
    private final double penetrationFactor; // 穿透因子基础值
    private final double signalSpeed; // 格/秒
    private final double powerConsumption; // 发送功率消耗
    private final double receivePowerConsumption; // 接收功率消耗
    /**
     * maxDistance, attenuationFactor and penetrationFactor apply in sendMessage only when the
     * frequency falls in no RadioBand; otherwise the per-band values are used.
     */
    private final double maxDistance; // 最大传播距离（基础）
    private final double attenuationFactor; // 距离损耗系数（基础）
    private final double interferenceRange; // 干扰阈值（MHz）

    // 频道跟踪
    private final Map<Double, Set<UUID>> frequencyChannels = new ConcurrentHashMap<>();
    /**
     * Reverse index of frequencyChannels, mapping each player UUID to the frequency last set
     * through setPlayerFrequency, so the player can be taken off the old channel. Keys are exact
     * Double values, so 98.0 and 98.00001 are separate channels.
     */
    private final Map<UUID, Double> playerFrequencies = new ConcurrentHashMap<>();

    // 无线电波电离层反射高度（最大高度下方）
    private static final int IONOSPHERE_HEIGHT_OFFSET = -10;

    /**
     * The global settings are copied into final fields once here, so changing the config later
     * does not change them; the per-band getters below read the config on every call.
     */
    public RadioManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();

        // 从配置加载设置
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.frequencyRangeMin = config.getDouble("systems.radio.frequency_range_min", 88.0);
        this.frequencyRangeMax = config.getDouble("systems.radio.frequency_range_max", 108.0);
        this.penetrationFactor = config.getDouble("systems.radio.penetration_factor", 0.8);
        this.signalSpeed = config.getDouble("systems.radio.signal_speed", 5.0);
        this.powerConsumption = config.getDouble("systems.radio.power_consumption", 3.0);
        this.receivePowerConsumption = config.getDouble("systems.radio.receive_power_consumption", 1.0);
        this.maxDistance = config.getDouble("systems.radio.max_distance", 100.0);
        this.attenuationFactor = config.getDouble("systems.radio.attenuation_factor", 0.005);
        this.interferenceRange = config.getDouble("systems.radio.interference_range", 0.5);
    }

    /**
     * 检查玩家是否有无线电设备
     */
    public boolean hasRadioDevice(Player player) {
        List<Block> devices = deviceFinder.findPlayerDevices(player, "radio");
        return !devices.isEmpty();
    }

    /**
     * 获取玩家的当前频率
     */
    public Double getPlayerFrequency(Player player) {
        // The frequency comes from whichever radio block is nearest the player within
        // DeviceConstants.DEFAULT_SEARCH_RADIUS, not from a device the player owns, so standing
        // near a different radio changes the result.
        Block device = deviceFinder.findNearestDevice(player.getLocation(), "radio", DeviceConstants.DEFAULT_SEARCH_RADIUS);
        if (device == null) return null;

        PersistentDataContainer pdc = pdcManager.getBlockPDC(device);
        if (pdc == null) return null;

        NamespacedKey key = new NamespacedKey(plugin, "radio_frequency");
        Double frequency = pdc.get(key, PersistentDataType.DOUBLE);
        // An untuned device gets the range midpoint (98.0 MHz by default), which
        // setPlayerFrequency writes back and registers as the player's channel; the midpoint is
        // returned even if that write is skipped.
        if (frequency == null) {
            frequency = (frequencyRangeMin + frequencyRangeMax) / 2.0;
            setPlayerFrequency(player, frequency);
        }
        return frequency;
    }

    /**
     * 设置玩家的频率
     */
    public void setPlayerFrequency(Player player, double frequency) {
        // Frequencies outside every band are ignored without feedback, and the caller cannot tell
        // that nothing changed.
        if (!isValidFrequency(frequency)) {
            return;
        }

        Block device = deviceFinder.findNearestDevice(player.getLocation(), "radio", DeviceConstants.DEFAULT_SEARCH_RADIUS);
        if (device == null) return;

        // Only tile-entity blocks carry persistent data; for any other block neither the channel
        // maps nor the block are changed.
        if (device.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            UUID playerUuid = player.getUniqueId();

            // 从旧频道移除玩家
            Double oldFrequency = playerFrequencies.get(playerUuid);
            if (oldFrequency != null) {
                // Returning null from computeIfPresent removes the entry, so a channel left with
                // no users stops adding interference.
                frequencyChannels.computeIfPresent(oldFrequency, (freq, users) -> {
                    users.remove(playerUuid);
                    return users.isEmpty() ? null : users;
                });
            }

            // 添加玩家到新频道
            frequencyChannels.computeIfAbsent(frequency, k -> ConcurrentHashMap.newKeySet()).add(playerUuid);
            playerFrequencies.put(playerUuid, frequency);

            // 更新PDC
            NamespacedKey key = new NamespacedKey(plugin, "radio_frequency");
            pdc.set(key, PersistentDataType.DOUBLE, frequency);
            // The TileState is a snapshot, so update() is needed to write the changed persistent
            // data back to the block.
            tileState.update();

            // 授予调谐频率成就
            AdvancementManager advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                advManager.grantAndCheckStage(player, "stage3/tune_frequency");
            }
        }
    }

    /**
     * 通过无线电系统发送消息
     */
    public boolean sendMessage(Message message) {
        // An offline sender makes the send fail with no message shown to anyone.
        Player sender = plugin.getServer().getPlayer(message.getSender());

        if (sender == null) return false;

        Block senderDevice = deviceValidationHelper.getAndValidateDevice(message.getDeviceId(), "radio");
        if (senderDevice == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.radio.invalid_device");
            return false;
        }

        // 获取发送者频率
        Double frequency = getDeviceFrequency(senderDevice);
        if (frequency == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.radio.no_frequency");
            return false;
        }

        // 检查电力并消耗
        String senderId = deviceFinder.generateDeviceId(senderDevice);
        if (!plugin.getPowerService().consumePower(senderId, powerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.radio.no_power");
            return false;
        }

        RadioBand band = RadioBand.fromFrequency(frequency);
        // Shortwave cannot be used in the Nether
        Location senderLoc = senderDevice.getLocation();
        if (band == RadioBand.SW && senderLoc.getWorld().getEnvironment() == World.Environment.NETHER) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.radio.nether_shortwave");
            return false;
        }
        // For example, an FM sender uses a maximum distance of 100, penetration 0.8 and
        // attenuation 0.005 unless these are overridden under systems.radio.bands.fm.
        double effectiveMaxDistance = band != null ? getBandMaxDistance(band) : maxDistance;
        double effectivePenetration = band != null ? getBandPenetration(band) : penetrationFactor;
        double effectiveAttenuation = band != null ? getBandAttenuation(band) : attenuationFactor;

        // 查找范围内所有接收设备（优先使用缓存）
        List<Block> receiverDevices = new ArrayList<>();
        CacheManager cacheManager = plugin.getCacheManager();

        // 查找半径内所有无线电设备
        Map<String, Location> radioDevicesInRange = cacheManager.findDevicesByTypeInRange("radio", senderLoc, effectiveMaxDistance);

        for (Map.Entry<String, Location> entry : radioDevicesInRange.entrySet()) {
            Location deviceLoc = entry.getValue();
            if (deviceLoc == null) continue;

            Block device = deviceLoc.getBlock();
            if (!isRadioDevice(device)) continue;

            double distance = device.getLocation().distance(senderLoc);

            // 检查频率匹配
            Double deviceFreq = getDeviceFrequency(device);
            // Strict Double equality, so a receiver must be tuned to exactly the sender's value;
            // reading each candidate's frequency can also write a default to it.
            if (deviceFreq == null || !deviceFreq.equals(frequency)) continue;
            if (device.equals(senderDevice)) continue;

            // Check line-of-sight or band penetration limits, but SW uses ionosphere reflection
            boolean usesIonosphere = (band == RadioBand.SW);
            if (!usesIonosphere) {
                boolean hasLineOfSight = LocationUtils.hasLineOfSight(senderLoc, device.getLocation());
                if (!hasLineOfSight) {
                    double effectiveRange = effectiveMaxDistance * effectivePenetration;
                    if (distance > effectiveRange) {
                        continue; // Too far for blocked path
                    }
                }
            }

            receiverDevices.add(device);
        }

        // An empty receiver list only produces a warning: the send still plays effects, reports
        // success, grants the advancement and returns true.
        if (receiverDevices.isEmpty()) {
            ErrorMessageHelper.sendLocalizedWarning(sender, "warning.radio.no_receivers");
        }

        // Play send effects
        if (plugin.getEffectConfig().isSoundEnabled()) {
            plugin.getSoundManager().playRadioSendSound(senderLoc);
        }
        if (plugin.getEffectConfig().isParticlesEnabled()) {
            plugin.getParticleManager().showRadioSendParticle(senderLoc);
        }

        // 将消息发送给所有接收设备（带延迟和扭曲）
        Component originalContent = message.getContent();

        // 计算频率干扰
        double interference = calculateFrequencyInterference(frequency);

        for (Block receiverDevice : receiverDevices) {
            double distance = receiverDevice.getLocation().distance(senderLoc);
            // For SW, propagate via ionosphere: compute path distance sender->ionosphere->receiver
            double actualTravelDistance = distance;
            if (band == RadioBand.SW) {
                actualTravelDistance = calculateIonosphericDistance(senderLoc, receiverDevice.getLocation());
            }
            boolean hasLOS = LocationUtils.hasLineOfSight(senderLoc, receiverDevice.getLocation());

            // 计算总衰减（距离 + 干扰）
            double baseAttenuation = MessageDistortionService.calculateDistanceBasedAttenuation(distance, effectiveAttenuation);
            // Without line of sight the attenuation is divided by the penetration factor, so a
            // factor below 1 raises it: 0.2 / 0.8 = 0.25.
            double totalAttenuation = hasLOS ? baseAttenuation : baseAttenuation / effectivePenetration;

            // 为干扰添加衰减
            totalAttenuation = Math.min(1.0, totalAttenuation + interference);

            // 使用随机字符替换应用扭曲
            Component distortedContent = MessageDistortionService.applyDistortion(
                originalContent,
                totalAttenuation,
                MessageDistortionService.DistortionType.RANDOM_CHAR_REPLACEMENT
            );

            // 计算延迟
            double effectiveSignalSpeed = band != null ? getBandSignalSpeed(band) : signalSpeed;
            // Ticks at 20 per second, never fewer than 1: 50 blocks at the default 5 blocks per
            // second gives 10 seconds, or 200 ticks.
            long delayTicks = Math.max(1L, (long) ((actualTravelDistance / effectiveSignalSpeed) * 20));

            // 为接收设备消耗电力
            String receiverDeviceId = deviceFinder.generateDeviceId(receiverDevice);
            // A receiver without power is skipped quietly, after its distortion and delay were
            // already computed; the other receivers are still served.
            if (!plugin.getPowerService().consumePower(receiverDeviceId, receivePowerConsumption)) {
                continue;
            }

            Location receiverLoc = receiverDevice.getLocation();
            if (plugin.getEffectConfig().isParticlesEnabled()) {
                if (band == RadioBand.SW) {
                    plugin.getParticleManager().showIonosphericPropagation(senderLoc, receiverLoc, (int) delayTicks);
                } else {
                    plugin.getParticleManager().showRadioWavePropagation(senderLoc, receiverLoc, (int) delayTicks);
                }
            }

            // 创建带有接收设备 ID 的消息副本
            Message messageWithReceiverDevice = Message.create(
                message.getSender(),
                null, // 无单个接收者（广播）
                distortedContent, // 使用扭曲内容
                message.getSystemType(),
                message.getEncryptionLevel(),
                message.getDeviceId(), // 保持发送设备 ID
                receiverDeviceId // 设置接收设备 ID
            );

            // The owner is looked up at send time. When the delay ends, the callback plays receive
            // effects at the receiver block and passes the copy to the registered system's
            // receiveMessage only if that owner is online.
            final UUID receiverOwner = deviceValidationHelper.getDeviceOwnerById(receiverDeviceId, "radio");
            messageStorageService.storeMessageDelayed(messageWithReceiverDevice, delayTicks, () -> {
                if (plugin.getEffectConfig().isSoundEnabled()) {
                    plugin.getSoundManager().playRadioReceiveSound(receiverLoc);
                }
                if (plugin.getEffectConfig().isParticlesEnabled()) {
                    plugin.getParticleManager().showRadioReceiveParticle(receiverLoc);
                }
                if (receiverOwner != null) {
                    Player receiverPlayer = plugin.getServer().getPlayer(receiverOwner);
                    if (receiverPlayer != null && receiverPlayer.isOnline()) {
                        plugin.getSystemRegistry().getSystem(message.getSystemType()).receiveMessage(receiverOwner, messageWithReceiverDevice);
                    }
                }
            });
        }

        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.radio.message_sent");

        // 授予无线电广播成就
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage3/radio_broadcast");
        }

        return true;
    }

    /**
     * 检查发送者和接收者是否可以通信
     */
    public boolean canCommunicate(Player sender, Player receiver) {
        // 检查范围
        double distance = MathUtils.distance(sender.getLocation(), receiver.getLocation());

        // 获取双方的频率
        Double senderFreq = getPlayerFrequency(sender);
        // Both lookups go through getPlayerFrequency, so checking can write default frequencies to
        // the nearby radios.
        Double receiverFreq = getPlayerFrequency(receiver);

        // 频率必须匹配
        if (senderFreq == null || receiverFreq == null || !senderFreq.equals(receiverFreq)) {
            return false;
        }

        // 检查视线
        if (!LocationUtils.hasLineOfSight(sender.getLocation(), receiver.getLocation())) {
            // 考虑穿透
            double maxDistance = 100 * penetrationFactor;
            // Uses the fixed base of 100 blocks and the global penetrationFactor, giving 80 blocks
            // at the default 0.8; per-band settings play no part in this check.
            return distance <= maxDistance;
        }

        // 直视
        return distance <= 100;
    }

    /**
     * 检查方块是否是无线电设备
     *
     * @param block Block to check
     * @return true if it's a radio device
     */
    public boolean isRadioDevice(Block block) {
        return deviceValidationHelper.isDeviceOfType(block, "radio");
    }

    /**
     * 验证频率是否在允许范围内
     */
    public boolean isValidFrequency(double frequency) {
        // Bands are half-open intervals, so 108.0 MHz is invalid, as is anything in the 30 to 88
        // MHz gap.
        return RadioBand.fromFrequency(frequency) != null;
    }

    /**
     * 设置设备的频率
     */
    public boolean setDeviceFrequency(Block device, double frequency) {
        // Unlike setPlayerFrequency, this leaves frequencyChannels untouched, so frequencies set
        // here add no interference and cause no conflicts.
        if (!isValidFrequency(frequency)) {
            return false;
        }

        // Check if it's a radio device
        if (!isRadioDevice(device)) {
            return false;
        }

        // Set frequency
        if (device.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(plugin, "radio_frequency");
            pdc.set(key, PersistentDataType.DOUBLE, frequency);
            tileState.update();
            return true;
        }

        return false;
    }

    /**
     * 获取设备的频率
     */
    public Double getDeviceFrequency(Block device) {
        // First check if it's a radio device
        if (!isRadioDevice(device)) {
            return null;
        }

        // Get frequency from PDC
        PersistentDataContainer pdc = pdcManager.getBlockPDC(device);
        if (pdc == null) return null;

        NamespacedKey key = new NamespacedKey(plugin, "radio_frequency");
        Double f = pdc.get(key, PersistentDataType.DOUBLE);

        // Return default if not set
        if (f == null) {
            // Reading writes the midpoint back through setDeviceFrequency, so scanning devices in
            // sendMessage can change untuned blocks.
            f = (frequencyRangeMin + frequencyRangeMax) / 2.0;
            // Store default
            setDeviceFrequency(device, f);
        }

        return f;
    }

    /**
     * 检查频率是否被其他用户占用
     */
    public boolean hasFrequencyConflict(double frequency, UUID playerUuid) {
        // An exact-key lookup: only players registered on this exact value count, and the asking
        // player is excluded.
        Set<UUID> users = frequencyChannels.get(frequency);
        if (users == null) return false;
        return users.stream().anyMatch(uuid -> !uuid.equals(playerUuid));
    }

    /**
     * 计算频率干扰值（0.0 到 0.5）
     */
    public double calculateFrequencyInterference(double frequency) {
        double interference = 0.0;

        for (Double otherFreq : frequencyChannels.keySet()) {
            if (!otherFreq.equals(frequency)) {
                double diff = Math.abs(otherFreq - frequency);
                // Only other registered channels strictly within interferenceRange count. With the
                // default 0.5, a channel 0.1 MHz away adds (0.5 - 0.1) / 0.5 × 0.3 = 0.24, and
                // three such channels reach the 0.5 cap.
                if (diff < interferenceRange) {
                    // 频率越接近，干扰越强
                    interference += (interferenceRange - diff) / interferenceRange * 0.3;
                }
            }
        }

        return Math.min(interference, 0.5); // 最大 50% 干扰
    }

    /**
     * 获取频率波段的最大传播距离
     */
    private double getBandMaxDistance(RadioBand band) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String key = "systems.radio.bands." + band.getConfigKey() + ".max_distance";
        // Looks up keys such as systems.radio.bands.sw.max_distance and falls back to the enum
        // default, which is 1000 for SW.
        return config.getDouble(key, band.getDefaultMaxDistance());
    }

    /**
     * 获取频率波段的穿透因子
     */
    private double getBandPenetration(RadioBand band) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String key = "systems.radio.bands." + band.getConfigKey() + ".penetration_factor";
        return config.getDouble(key, band.getDefaultPenetration());
    }

    /**
     * 获取频率波段的衰减系数
     */
    private double getBandAttenuation(RadioBand band) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String key = "systems.radio.bands." + band.getConfigKey() + ".attenuation_factor";
        return config.getDouble(key, band.getDefaultAttenuation());
    }

    /**
     * 获取频率波段的信号速度
     */
    private double getBandSignalSpeed(RadioBand band) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String key = "systems.radio.bands." + band.getConfigKey() + ".signal_speed";
        // Unlike the other band values, the fallback here is the global signalSpeed, because
        // RadioBand defines no speed.
        return config.getDouble(key, signalSpeed);
    }

    /**
     * 获取设备的无线电波段
     */
    public RadioBand getDeviceBand(Block device) {
        Double frequency = getDeviceFrequency(device);
        if (frequency == null) return null;
        return RadioBand.fromFrequency(frequency);
    }

    /**
     * 计算基于电离层的无线电信号传播距离
     * 信号从发送者向上到电离层，然后从电离层向下到接收者
     */
    private double calculateIonosphericDistance(Location senderLoc, Location receiverLoc) {
        // Models the path as going up to a point below the world's maximum height, above the
        // horizontal midpoint, and back down. With a maximum height of 320, a sender at (0,64,0)
        // and a receiver at (100,64,0) bounce at (50,310,0): each leg is about 251.03, about
        // 502.06 in total, which gives about 2008 ticks at 5 blocks per second.
        if (senderLoc.getWorld() == null) {
            // When world is null, use direct distance
            return senderLoc.distance(receiverLoc);
        }

        int ionosphereHeight = senderLoc.getWorld().getMaxHeight() + IONOSPHERE_HEIGHT_OFFSET;

        // 计算从 sender 到电离层再到 receiver 的路径
        double midX = (senderLoc.getX() + receiverLoc.getX()) / 2.0;
        double midZ = (senderLoc.getZ() + receiverLoc.getZ()) / 2.0;

        Location ionospherePoint = new Location(senderLoc.getWorld(), midX, ionosphereHeight, midZ);

        // 发送者到电离层的距离 + 电离层到接收者的距离
        double upDistance = senderLoc.distance(ionospherePoint);
        double downDistance = ionospherePoint.distance(receiverLoc);

        return upDistance + downDistance;
    }
}
