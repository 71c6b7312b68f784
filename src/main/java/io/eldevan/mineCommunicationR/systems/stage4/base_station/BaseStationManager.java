/*
 * Sends chat messages between online players who each carry a mobile-phone item, over a cellular
 * network made of base station blocks. Each base station needs an adjacent fiber switch, and the
 * two switches must be joined by a scanned fiber path or, failing that, by satellite hybrid
 * backhaul. sendMessage runs a fixed chain of checks: phones, coverage, protocol compatibility,
 * carrier access, fiber, bandwidth and power. It then distorts the content by distance, schedules
 * five phases of particle effects and stores the message for delivery once the summed delay has
 * passed. Per-protocol settings are read once into protocolConfigs in the constructor. Each
 * station's protocol lives in its block's persistent data.
 */
package io.eldevan.mineCommunicationR.systems.stage4.base_station;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.effect.ParticleManager;
import io.eldevan.mineCommunicationR.core.effect.SoundManager;
import io.eldevan.mineCommunicationR.core.network.BasicNetworkNode;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;
import io.eldevan.mineCommunicationR.core.network.NetworkNode;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.backhaul.HybridBackhaulManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Every field is final and set in the constructor, so changing any config value only takes effect
 * when a new manager is constructed.
 */
public class BaseStationManager {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final FiberNetwork fiberNetwork;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;
    private final CarrierManager carrierManager;
    /**
     * Holds one entry per CellularProtocol value after construction; lookups for a protocol that
     * has no entry fall back to defaultCoverageRadius in getCoverageRadius.
     */
    private final Map<CellularProtocol, ProtocolConfig> protocolConfigs;
    /**
     * Key in a base station's tile-state data under which the protocol's enum name is stored as a
     * string.
     */
    private final NamespacedKey protocolKey;
    /**
     * Fallback radius, used when a protocol has no config, when protocolConfigs is empty, and as
     * the search radius in isConnected.
     */
    private final double defaultCoverageRadius;
    private final double receivePowerConsumption;
    private final double fiberPowerConsumption;
    private final int protocolSwitchCooldownSeconds;
    private final double protocolSwitchPowerCost;
    /**
     * Read as blocks per second: a leg's delay in ticks is distance / signalSpeed * 20, so with
     * the default 20, a 40-block leg takes 40 ticks.
     */
    private final double signalSpeed;

    public BaseStationManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        this.carrierManager = new CarrierManager(plugin);
        this.protocolConfigs = new ConcurrentHashMap<>();
        this.protocolKey = new NamespacedKey(plugin, "base_station_protocol");

        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.defaultCoverageRadius = config.getDouble("systems.base_station.coverage_radius", 50.0);
        this.receivePowerConsumption = config.getDouble("systems.base_station.receive_power_consumption", 1.0);
        this.fiberPowerConsumption = config.getDouble("systems.fiber.power_consumption", 1.0);
        this.protocolSwitchCooldownSeconds = config.getInt("systems.base_station.protocol_switch.cooldown_seconds", 300);
        this.protocolSwitchPowerCost = config.getDouble("systems.base_station.protocol_switch.power_cost", 10.0);
        this.signalSpeed = config.getDouble("systems.base_station.signal_speed", 20.0);

        // Must run after protocolConfigs is created above, since it fills that map.
        loadProtocolConfigs(config);
    }

    /**
     * For each protocol, reads five values under systems.base_station.protocols.<configKey>. Each
     * value falls back to the protocol's own default when the key is absent.
     */
    private void loadProtocolConfigs(FileConfiguration config) {
        for (CellularProtocol protocol : CellularProtocol.values()) {
            String key = "systems.base_station.protocols." + protocol.getConfigKey();
            double coverageRadius = config.getDouble(key + ".coverage_radius", protocol.getDefaultCoverageRadius());
            int delayTicks = config.getInt(key + ".delay_ticks", protocol.getDefaultDelayTicks());
            double protocolPowerConsumption = config.getDouble(key + ".power_consumption", protocol.getDefaultPowerConsumption());
            double penetration = config.getDouble(key + ".penetration", protocol.getDefaultPenetration());
            double attenuationFactor = config.getDouble(key + ".attenuation_factor", protocol.getDefaultAttenuationFactor());
            protocolConfigs.put(protocol, new ProtocolConfig(coverageRadius, delayTicks, protocolPowerConsumption, penetration, attenuationFactor));
        }
    }

    public CarrierManager getCarrierManager() {
        return carrierManager;
    }

    public boolean hasBaseStation(Player player) {
        // True as soon as deviceFinder reports at least one base station tied to this player.
        List<Block> baseStations = deviceFinder.findPlayerDevices(player, "base_station");
        return !baseStations.isEmpty();
    }

    /**
     * Walks every inventory slot, skipping empty (null) ones, and returns true on the first plugin
     * item whose stored block type is "mobile_phone".
     */
    public boolean hasMobileDevice(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && pdcManager.isMineCommunicationItem(item)) {
                String itemType = pdcManager.getItemBlockType(item);
                if ("mobile_phone".equals(itemType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false after telling the sender why, at the first failed check. Returns true either
     * when bandwidth is only queued or when delivery has been scheduled. Checks run in a fixed
     * order, so the sender sees only the first problem.
     */
    public boolean sendMessage(Message message) {
        Player sender = plugin.getServer().getPlayer(message.getSender());
        // A message with no receiver UUID gives a null receiver here and fails at the offline
        // check below.
        Player receiver = message.getReceiver() != null ? plugin.getServer().getPlayer(message.getReceiver()) : null;

        // An offline sender gets no error, since there is no one to send it to.
        if (sender == null) {
            return false;
        }

        if (!hasMobileDevice(sender)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.no_mobile_phone");
            return false;
        }

        if (receiver == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_offline");
            return false;
        }

        if (!hasMobileDevice(receiver)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_no_phone");
            return false;
        }

        // The search reaches as far as the widest protocol so a station with a large radius can be
        // found, then the nearest station is checked against its own protocol radius. If the
        // widest radius is 100 and the nearest station's protocol covers 50, a player 80 blocks
        // away finds it and then fails the range check. Only the nearest station is considered.
        double maxCoverageRadius = getMaxCoverageRadius();
        Block senderBaseStation = deviceFinder.findNearestDevice(sender.getLocation(), "base_station", maxCoverageRadius);
        if (senderBaseStation == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.not_in_coverage", String.valueOf((int) maxCoverageRadius));
            return false;
        }

        CellularProtocol senderProtocol = getBaseStationProtocol(senderBaseStation);
        double senderCoverageRadius = getCoverageRadius(senderProtocol);
        double senderDistance = sender.getLocation().distance(senderBaseStation.getLocation());
        // The boundary is inclusive: a player exactly at the radius passes, matching
        // isInCoverageRange.
        if (senderDistance > senderCoverageRadius) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.out_of_range", String.valueOf((int) senderDistance), String.valueOf((int) senderCoverageRadius));
            return false;
        }

        Block receiverBaseStation = deviceFinder.findNearestDevice(receiver.getLocation(), "base_station", maxCoverageRadius);
        if (receiverBaseStation == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_not_in_coverage");
            return false;
        }

        CellularProtocol receiverProtocol = getBaseStationProtocol(receiverBaseStation);
        double receiverCoverageRadius = getCoverageRadius(receiverProtocol);
        double receiverDistance = receiver.getLocation().distance(receiverBaseStation.getLocation());
        if (receiverDistance > receiverCoverageRadius) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_out_of_range", String.valueOf((int) receiverDistance), String.valueOf((int) receiverCoverageRadius));
            return false;
        }

        // Compatibility is judged on the protocols of the two stations actually chosen, after both
        // are known to cover their players.
        if (!CellularProtocol.isCompatible(senderProtocol, receiverProtocol)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.protocol_mismatch",
                senderProtocol.getDisplayName(), receiverProtocol.getDisplayName());
            return false;
        }

        String senderBaseStationId = deviceFinder.generateDeviceId(senderBaseStation);
        String receiverBaseStationId = deviceFinder.generateDeviceId(receiverBaseStation);

        // Carrier access is checked per player and station id. The sender's denial reason is shown
        // as-is, while the receiver's is wrapped in a localized message.
        CarrierManager.AccessCheckResult senderAccessResult =
            carrierManager.checkBaseStationAccess(message.getSender(), senderBaseStationId);
        if (!senderAccessResult.isAllowed()) {
            ErrorMessageHelper.sendError(sender, senderAccessResult.reason());
            return false;
        }

        CarrierManager.AccessCheckResult receiverAccessResult =
            carrierManager.checkBaseStationAccess(receiver.getUniqueId(), receiverBaseStationId);
        if (!receiverAccessResult.isAllowed()) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_access_denied", receiverAccessResult.reason());
            return false;
        }

        // Each station needs a fiber device next to it. The sender's switch is checked first, so
        // its error wins when both are missing.
        Block senderFiberSwitch = deviceFinder.findAdjacentDevice(senderBaseStation, "fiber");
        Block receiverFiberSwitch = deviceFinder.findAdjacentDevice(receiverBaseStation, "fiber");

        if (senderFiberSwitch == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.sender_no_fiber");
            return false;
        }

        if (receiverFiberSwitch == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_no_fiber");
            return false;
        }

        String senderFiberId = deviceFinder.generateDeviceId(senderFiberSwitch);
        String receiverFiberId = deviceFinder.generateDeviceId(receiverFiberSwitch);

        // Switches not yet known to the fiber network are registered here, so that the scan and
        // the bandwidth request below can find them by id.
        if (!fiberNetwork.hasNode(senderFiberId)) {
            fiberNetwork.addNode(new BasicNetworkNode(
                senderFiberId,
                senderFiberSwitch.getLocation(),
                NetworkNode.NodeType.FIBER_SWITCH
            ), 1000.0);
        }

        if (!fiberNetwork.hasNode(receiverFiberId)) {
            fiberNetwork.addNode(new BasicNetworkNode(
                receiverFiberId,
                receiverFiberSwitch.getLocation(),
                NetworkNode.NodeType.FIBER_SWITCH
            ), 1000.0);
        }

        // Path discovery scans from the sender's switch first. If that gives no path, it scans
        // from the receiver's switch and reverses the result so the path always runs sender to
        // receiver.
        List<Location> scannedFiberPath = null;
        FiberNetwork.ScanResult scanResult = fiberNetwork.scanFiberNetwork(senderFiberSwitch.getLocation(), senderFiberId);
        if (scanResult.hasConnections()) {
            fiberNetwork.applyScannedConnections(senderFiberId, scanResult);
            scannedFiberPath = scanResult.getPathTo(senderFiberId, receiverFiberId);
            
            AdvancementManager advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                // Granted whenever the sender-side scan finds any connections, even when they do
                // not reach the receiver.
                advManager.grantAndCheckStage(sender, "stage3/fiber_network");
            }
        }
        
        if (scannedFiberPath == null || scannedFiberPath.isEmpty()) {
            FiberNetwork.ScanResult receiverScanResult = fiberNetwork.scanFiberNetwork(receiverFiberSwitch.getLocation(), receiverFiberId);
            if (receiverScanResult.hasConnections()) {
                fiberNetwork.applyScannedConnections(receiverFiberId, receiverScanResult);
                List<Location> reversePath = receiverScanResult.getPathTo(receiverFiberId, senderFiberId);
                if (reversePath != null && !reversePath.isEmpty()) {
                    // The reversal is done on a new list, so the list returned by the scan result
                    // is left in its original order.
                    scannedFiberPath = new ArrayList<>(reversePath);
                    Collections.reverse(scannedFiberPath);
                }
            }
        }
        
        // Satellite fallback is tried only when neither scan gave a path. It needs the satellite
        // system to be registered as a SatelliteSystem, and both stations must pass the backhaul
        // check for their own carrier ids; otherwise the send fails as not connected.
        boolean useHybridBackhaul = false;
        SatelliteSystem satelliteSystemRef = null;
        if (scannedFiberPath == null || scannedFiberPath.isEmpty()) {
            CommunicationSystem satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
            if (satelliteSystem instanceof SatelliteSystem ss) {
                satelliteSystemRef = ss;
                HybridBackhaulManager backhaulManager = ss.getBackhaulManager();
                
                String senderCarrierId = carrierManager.getBaseStationCarrierId(senderBaseStationId);
                String receiverCarrierId = carrierManager.getBaseStationCarrierId(receiverBaseStationId);
                
                if (backhaulManager.canUseHybridBackhaulWithCarrier(senderBaseStation.getLocation(), senderCarrierId, carrierManager) &&
                    backhaulManager.canUseHybridBackhaulWithCarrier(receiverBaseStation.getLocation(), receiverCarrierId, carrierManager)) {
                    useHybridBackhaul = true;
                    ErrorMessageHelper.sendLocalizedWarning(sender, "warning.base_station.hybrid_backhaul");
                }
            }
            
            if (!useHybridBackhaul) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.fiber_not_connected");
                return false;
            }
        }
        
        // Granted only for a real fiber path, not when the message goes over hybrid backhaul.
        if (scannedFiberPath != null && !scannedFiberPath.isEmpty()) {
            AdvancementManager advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                advManager.grantAndCheckStage(sender, "stage4/connect_backhaul");
            }
        }

        // Effectively-final copies so the scheduled lambdas below can capture them.
        final List<Location> fiberPath = scannedFiberPath;
        final boolean finalUseHybridBackhaul = useHybridBackhaul;
        final SatelliteSystem finalSatelliteSystem = satelliteSystemRef;

        // Bandwidth is sized from the plain-text length of the content; null content counts as
        // length 0.
        int messageLength = message.getContent() != null ? 
            PlainTextComponentSerializer.plainText().serialize(message.getContent()).length() : 0;
        double requiredBandwidth = fiberNetwork.calculateMessageBandwidth(messageLength);
        
        FiberNetwork.BandwidthRequestResult senderBwResult = 
            fiberNetwork.requestBandwidth(senderFiberId, requiredBandwidth, null);
        
        if (senderBwResult.isFailure()) {
            ErrorMessageHelper.sendError(sender, senderBwResult.getMessage());
            return false;
        }
        
        // A queued request ends the method with true: no power is drawn, no effects are shown and
        // no delivery is scheduled by this call.
        if (senderBwResult.isQueued()) {
            ErrorMessageHelper.sendWarning(sender, senderBwResult.getMessage());
            return true;
        }
        
        // Power is drawn in this order: the sender station (its protocol's consumption), the
        // receiver station (receivePowerConsumption), then each fiber switch
        // (fiberPowerConsumption). The first device that cannot pay stops the send, and its error
        // names that device.
        if (!plugin.getPowerService().consumePower(senderBaseStationId, protocolConfigs.get(senderProtocol).powerConsumption())) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.sender_no_power");
            return false;
        }

        if (!plugin.getPowerService().consumePower(receiverBaseStationId, receivePowerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_no_power");
            return false;
        }

        if (!plugin.getPowerService().consumePower(senderFiberId, fiberPowerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.sender_fiber_no_power");
            return false;
        }

        if (!plugin.getPowerService().consumePower(receiverFiberId, fiberPowerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.base_station.receiver_fiber_no_power");
            return false;
        }

        Component finalContent = message.getContent();
        // Attenuation uses the straight-line distance between the two stations and the sender
        // protocol's attenuation factor. Content is distorted only when attenuation is above zero;
        // otherwise the original component is kept.
        double distance = senderBaseStation.getLocation().distance(receiverBaseStation.getLocation());
        ProtocolConfig config = protocolConfigs.get(senderProtocol);
        double attenuation = MessageDistortionService.calculateDistanceBasedAttenuation(distance, config.attenuationFactor());
        if (attenuation > 0.0) {
            finalContent = MessageDistortionService.applyDistortion(
                    message.getContent(),
                    attenuation,
                    MessageDistortionService.DistortionType.PROBABILITY_BASED
            );
        }

        // Receiver device id is built as "mobile_" plus the receiver's UUID.
        String receiverDeviceId = "mobile_" + receiver.getUniqueId().toString();
        
        // A fresh message carries the possibly distorted content. It keeps the sender, system
        // type, encryption level and sender device id, and adds the receiver's UUID and device id.
        Message messageToSend = Message.create(
            message.getSender(),
            receiver.getUniqueId(),
            finalContent,
            message.getSystemType(),
            message.getEncryptionLevel(),
            message.getDeviceId(),
            receiverDeviceId
        );

        // Offsets of 0.5 move each effect point to the centre of its block.
        Location senderStationLoc = senderBaseStation.getLocation().clone().add(0.5, 0.5, 0.5);
        Location receiverStationLoc = receiverBaseStation.getLocation().clone().add(0.5, 0.5, 0.5);
        Location senderFiberLoc = senderFiberSwitch.getLocation().clone().add(0.5, 0.5, 0.5);
        Location receiverFiberLoc = receiverFiberSwitch.getLocation().clone().add(0.5, 0.5, 0.5);

        double senderToStationDist = sender.getLocation().distance(senderStationLoc);
        // Delay is truncated to whole ticks with a floor of 1. A sender 30 blocks from the station
        // at speed 20 gives 30 / 20 * 20 = 30 ticks.
        int phase1Delay = Math.max(1, (int)(senderToStationDist / signalSpeed * 20.0));
        
        int phase2Delay = 2;
        
        double fiberSignalSpeed = fiberNetwork.getSignalSpeed();
        // With satellite backhaul there may be no fiber path at all
        double fiberLength = fiberPath != null ? fiberPath.size() : 0;
        int phase3Delay = Math.max(1, (int)(fiberLength / fiberSignalSpeed * 20.0));
        
        int phase4Delay = 2;
        
        double stationToReceiverDist = receiverStationLoc.distance(receiver.getLocation());
        int phase5Delay = Math.max(1, (int)(stationToReceiverDist / signalSpeed * 20.0));
        
        // Hybrid backhaul slows every phase by a multiplier, 1.5 by default, truncated per phase.
        // Phase 2 becomes (int)(2 * 1.5) = 3, and a 1-tick phase stays 1.
        double hybridMultiplier = 1.0;
        if (useHybridBackhaul) {
            hybridMultiplier = plugin.getConfigManager().getConfig().getDouble(
                "systems.satellite.hybrid_backhaul.additional_delay_multiplier", 1.5);
        }
        
        phase1Delay = (int)(phase1Delay * hybridMultiplier);
        phase2Delay = (int)(phase2Delay * hybridMultiplier);
        phase3Delay = (int)(phase3Delay * hybridMultiplier);
        // Satellite backhaul needs at least one tick for each of its four segments.
        if (useHybridBackhaul) {
            phase3Delay = Math.max(4, phase3Delay);
        }
        phase4Delay = (int)(phase4Delay * hybridMultiplier);
        phase5Delay = (int)(phase5Delay * hybridMultiplier);
        // Total delay before delivery; it equals the moment the last particle phase ends.
        int effectDelayTicks = phase1Delay + phase2Delay + phase3Delay + phase4Delay + phase5Delay;

        SoundManager soundManager = plugin.getSoundManager();
        ParticleManager particleManager = plugin.getParticleManager();
        Color protocolColor = ParticleManager.getProtocolColor(senderProtocol.name());

        final int finalPhase1Delay = phase1Delay;
        // Phase 1 starts now, and each later phase is scheduled at the sum of the phases before
        // it. With phases 30, 3, 4, 3 and 15, the tasks fire at 30, 33, 37 and 40, and delivery
        // happens at 55.
        particleManager.showMobileToBaseStationTransmission(
            sender.getLocation(), senderStationLoc, protocolColor, phase1Delay);

        final int finalPhase2Delay = phase2Delay;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            soundManager.playBaseStationSendSound(senderStationLoc);
            particleManager.showBaseStationSendParticle(senderStationLoc, protocolColor);
            particleManager.showBaseStationToFiberTransmission(senderStationLoc, senderFiberLoc, finalPhase2Delay);
        }, finalPhase1Delay);

        final int finalPhase3Delay = phase3Delay;
        // Shows satellite particles under hybrid backhaul, or fiber particles along the path
        // otherwise; with neither, this phase shows nothing.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (finalUseHybridBackhaul && finalSatelliteSystem != null) {
                showSatelliteBackhaulParticles(senderStationLoc, receiverStationLoc, finalSatelliteSystem, finalPhase3Delay);
            } else if (fiberPath != null && !fiberPath.isEmpty()) {
                particleManager.showFiberTransmission(fiberPath, finalPhase3Delay);
            }
        }, finalPhase1Delay + finalPhase2Delay);

        final int finalPhase4Delay = phase4Delay;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            particleManager.showFiberToBaseStationTransmission(receiverFiberLoc, receiverStationLoc, finalPhase4Delay);
        }, finalPhase1Delay + finalPhase2Delay + finalPhase3Delay);

        final int finalPhase5Delay = phase5Delay;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            particleManager.showBaseStationReceiveParticle(receiverStationLoc, protocolColor);
            // receiver.getLocation() is read when the task runs, so the beam aims at where the
            // receiver is at that tick.
            particleManager.showBaseStationToMobileTransmission(receiverStationLoc, receiver.getLocation(), protocolColor, finalPhase5Delay);
        }, finalPhase1Delay + finalPhase2Delay + finalPhase3Delay + finalPhase4Delay);

        // After effectDelayTicks the stored message is handed to the communication system
        // registered for its type, which delivers it to the receiver's UUID.
        messageStorageService.storeMessageDelayed(messageToSend, effectDelayTicks, () ->
            plugin.getSystemRegistry().getSystem(messageToSend.getSystemType())
                  .receiveMessage(messageToSend.getReceiver(), messageToSend)
        );

        // Success is reported when delivery is scheduled, before the receiver actually gets the
        // message.
        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.base_station.message_sent");
        
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage4/mobile_network");
        }

        return true;
    }

    /**
     * Read-only variant of the routing checks. It searches with defaultCoverageRadius instead of
     * the widest protocol radius, and relies on the bridge manager's station-to-fiber links and
     * existing fiber connectivity. It does no scanning, satellite fallback, access, bandwidth or
     * power checks.
     */
    public boolean isConnected(Player sender, Player receiver) {
        Block senderBaseStation = deviceFinder.findNearestDevice(sender.getLocation(), "base_station", defaultCoverageRadius);
        Block receiverBaseStation = deviceFinder.findNearestDevice(receiver.getLocation(), "base_station", defaultCoverageRadius);

        if (senderBaseStation == null || receiverBaseStation == null) {
            return false;
        }

        if (!isBaseStation(senderBaseStation) || !isBaseStation(receiverBaseStation)) {
            return false;
        }

        CellularProtocol senderProtocol = getBaseStationProtocol(senderBaseStation);
        CellularProtocol receiverProtocol = getBaseStationProtocol(receiverBaseStation);
        if (!CellularProtocol.isCompatible(senderProtocol, receiverProtocol)) {
            return false;
        }

        Block senderFiberSwitch = deviceFinder.findAdjacentDevice(senderBaseStation, "fiber");
        Block receiverFiberSwitch = deviceFinder.findAdjacentDevice(receiverBaseStation, "fiber");

        if (senderFiberSwitch == null || receiverFiberSwitch == null) {
            return false;
        }

        String senderFiberId = deviceFinder.generateDeviceId(senderFiberSwitch);
        String receiverFiberId = deviceFinder.generateDeviceId(receiverFiberSwitch);

        if (!isInCoverageRange(sender.getLocation(), senderBaseStation, senderProtocol) ||
            !isInCoverageRange(receiver.getLocation(), receiverBaseStation, receiverProtocol)) {
            return false;
        }

        // All three links must hold: each station bridged to its own switch, and the two switches
        // connected in the fiber network.
        return plugin.getNetworkManager().getBridgeManager().isBaseStationConnectedToFiber(
            deviceFinder.generateDeviceId(senderBaseStation), senderFiberId) &&
            plugin.getNetworkManager().getBridgeManager().isBaseStationConnectedToFiber(
            deviceFinder.generateDeviceId(receiverBaseStation), receiverFiberId) &&
            fiberNetwork.isConnected(senderFiberId, receiverFiberId);
    }

    public boolean isBaseStation(Block block) {
        return deviceValidationHelper.isDeviceOfType(block, "base_station");
    }

    /**
     * Asks the fiber network itself whether the two ids are connected, unlike isConnected, which
     * asks the bridge manager.
     */
    public boolean isConnectedToFiber(String baseStationId, String fiberSwitchId) {
        return fiberNetwork.isConnected(baseStationId, fiberSwitchId);
    }

    /**
     * Convenience overload that reads the protocol from the block before checking range.
     */
    public boolean isInCoverageRange(Location location, Block baseStation) {
        CellularProtocol protocol = getBaseStationProtocol(baseStation);
        return isInCoverageRange(location, baseStation, protocol);
    }

    public boolean isInCoverageRange(Location location, Block baseStation, CellularProtocol protocol) {
        double distance = location.distance(baseStation.getLocation());
        double coverageRadius = getCoverageRadius(protocol);
        return distance <= coverageRadius;
    }

    /**
     * Falls back to LTE when the block has no tile state, has no stored protocol, or stores a name
     * that fromName does not recognise.
     */
    public CellularProtocol getBaseStationProtocol(Block baseStation) {
        if (baseStation.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String protocolName = pdc.get(protocolKey, PersistentDataType.STRING);
            if (protocolName != null) {
                CellularProtocol protocol = CellularProtocol.fromName(protocolName);
                if (protocol != null) {
                    return protocol;
                }
            }
        }
        return CellularProtocol.LTE;
    }

    /**
     * Stores the enum name(), so getBaseStationProtocol can read it back through fromName.
     * update() writes the changed state back to the world; without it the change is lost. Returns
     * false for blocks without a tile state.
     */
    public boolean setBaseStationProtocol(Block baseStation, CellularProtocol protocol) {
        if (baseStation.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            pdc.set(protocolKey, PersistentDataType.STRING, protocol.name());
            tileState.update();
            return true;
        }
        return false;
    }

    /**
     * Uses the protocol's configured radius, or defaultCoverageRadius when the protocol has no
     * config.
     */
    public double getCoverageRadius(CellularProtocol protocol) {
        ProtocolConfig config = protocolConfigs.get(protocol);
        return config != null ? config.coverageRadius() : defaultCoverageRadius;
    }

    /**
     * Largest configured radius across all protocols; defaultCoverageRadius only when the map is
     * empty.
     */
    public double getMaxCoverageRadius() {
        return protocolConfigs.values().stream()
            .mapToDouble(ProtocolConfig::coverageRadius)
            .max()
            .orElse(defaultCoverageRadius);
    }

    public ProtocolConfig getProtocolConfig(CellularProtocol protocol) {
        return protocolConfigs.get(protocol);
    }

    /**
     * For each protocol compatible with the sender's, finds the nearest station within that
     * protocol's radius and keeps it if the station's own protocol is compatible. Returns the
     * closest station kept across all passes, or null.
     */
    private Block findNearestCompatibleBaseStation(Location location, CellularProtocol senderProtocol) {
        Block nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (CellularProtocol receiverProtocol : CellularProtocol.values()) {
            if (CellularProtocol.isCompatible(senderProtocol, receiverProtocol)) {
                double coverageRadius = getCoverageRadius(receiverProtocol);
                Block candidate = deviceFinder.findNearestDevice(location, "base_station", coverageRadius);
                if (candidate != null) {
                    CellularProtocol candidateProtocol = getBaseStationProtocol(candidate);
                    if (CellularProtocol.isCompatible(senderProtocol, candidateProtocol)) {
                        double distance = location.distance(candidate.getLocation());
                        // A strict comparison keeps the earlier-found station on a tie.
                        if (distance < nearestDistance) {
                            nearest = candidate;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Splits totalDelay into four equal segments: base station to ground station, uplink,
     * downlink, and ground station to base station. It returns without showing anything when
     * either ground station or any serviceable satellite is missing.
     */
    private void showSatelliteBackhaulParticles(Location senderStationLoc, Location receiverStationLoc, 
            SatelliteSystem satelliteSystem, int totalDelay) {
        HybridBackhaulManager backhaulManager = satelliteSystem.getBackhaulManager();
        ParticleManager particleManager = plugin.getParticleManager();
        
        GroundStation senderGs = backhaulManager.findBackhaulGroundStation(senderStationLoc);
        GroundStation receiverGs = backhaulManager.findBackhaulGroundStation(receiverStationLoc);
        
        if (senderGs == null || receiverGs == null) {
            return;
        }
        
        Location senderGsLoc = senderGs.getLocation().clone().add(0.5, 0.5, 0.5);
        Location receiverGsLoc = receiverGs.getLocation().clone().add(0.5, 0.5, 0.5);
        
        List<Satellite> satellites = backhaulManager.getOrbitManager()
                .findServiceableSatellites(senderGs.getLocation());
        if (satellites.isEmpty()) {
            return;
        }
        
        // Uses the first satellite that can serve the sender's ground station, and reads its
        // position once, so later movement is not reflected in the beams.
        Satellite satellite = satellites.get(0);
        Location satelliteLoc = satellite.getCurrentPosition();
        
        // Integer division drops the remainder: a totalDelay of 7 gives 1-tick segments at 0, 1, 2
        // and 3, leaving 3 ticks with no satellite effect.
        int segmentDelay = totalDelay / 4;
        
        particleManager.showGroundStationToFiberParticle(senderStationLoc, senderGsLoc, segmentDelay);
        
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            particleManager.showSatelliteSendParticle(senderGsLoc);
            particleManager.showSatelliteUplinkParticle(senderGsLoc, satelliteLoc, segmentDelay);
        }, segmentDelay);
        
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            particleManager.showSatelliteDownlinkParticle(satelliteLoc, receiverGsLoc, segmentDelay);
        }, segmentDelay * 2L);
        
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            particleManager.showSatelliteReceiveParticle(receiverGsLoc);
            particleManager.showGroundStationToFiberParticle(receiverGsLoc, receiverStationLoc, segmentDelay);
        }, segmentDelay * 3L);
    }

    /**
     * Lists base stations whose own protocol covers the location, nearest first. Stations within
     * the largest protocol radius are candidates.
     */
    public List<NearbyStation> findNearbyStations(Location location) {
        List<NearbyStation> result = new ArrayList<>();
        double maxRadius = getMaxCoverageRadius();
        // Candidates come from the location index within the widest protocol radius; each is then
        // kept only if it lies within its own protocol's radius.
        List<Block> stations = deviceFinder.findDevicesByLocationIndex(location, "base_station", maxRadius);
        for (Block station : stations) {
                CellularProtocol protocol = getBaseStationProtocol(station);
                double coverageRadius = getCoverageRadius(protocol);
                double distance = location.distance(station.getLocation());
                if (distance <= coverageRadius) {
                    // The device id is the key carriers and power are stored under.
                    String stationId = deviceFinder.generateDeviceId(station);
                    String carrierId = carrierManager.getBaseStationCarrierId(stationId);
                    result.add(new NearbyStation(
                            stationId,
                            station.getLocation(),
                            protocol,
                            carrierId,
                            distance
                    ));
                }
        }
        // Sorted by ascending distance, so index 0 is the closest covering station.
        result.sort((a, b) -> Double.compare(a.distance(), b.distance()));
        return result;
    }

    /**
     * Snapshot of one covering station: id, block location, protocol, carrier id from
     * CarrierManager, and distance from the queried location.
     */
    public record NearbyStation(
            String stationId,
            Location location,
            CellularProtocol protocol,
            String carrierId,
            double distance
    ) {}

    /**
     * Per-protocol settings, each taken from config or from the protocol's own default.
     */
    public record ProtocolConfig(
            double coverageRadius,
            int delayTicks,
            double powerConsumption,
            double penetration,
            double attenuationFactor
    ) {}
}
