package io.eldevan.mineCommunicationR.systems.stage4.satellite;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;
import io.eldevan.mineCommunicationR.core.util.MobilePhoneUtils;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrier;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.solar.SolarActivityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Satellite Manager
 * Handles satellite communication logic using Ground Stations and Fiber-Optic network
 *
 * Communication flow:
 * 1. Sender's phone -> Satellite (wireless uplink)
 * 2. Satellite -> Sender's Ground Station (wireless)
 * 3. Sender's Ground Station -> Fiber-Optic Switch (wired)
 * 4. Fiber-Optic network routing (wired to receiver's Fiber-Optic Switch)
 * 5. Receiver's Fiber-Optic Switch -> Receiver's Ground Station (wired)
 * 6. Receiver's Ground Station -> Satellite (wireless)
 * 7. Satellite -> Receiver's phone (wireless downlink)
 */
public class SatelliteManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final FiberNetwork fiberNetwork;
    private final DeviceFinder deviceFinder;
    private final MessageStorageService messageStorageService;
    private final OrbitManager orbitManager;
    private final GroundStationManager groundStationManager;
    private final SatelliteCarrierManager carrierManager;
    private final SolarActivityManager solarActivityManager;

    // Configuration
    private final double signalSpeed;
    private final double groundStationPowerConsumption;
    private final double groundStationReceivePower;
    private final double satelliteFuelConsumption;

    // Timing configurations
    private final int relayDelayPerHop;  // Extra delay per satellite relay hop
    private final int uplinkDelay;        // Phone to satellite starting delay
    private final int downlinkDelay;      // Satellite to phone ending delay

    public SatelliteManager(MineCommunicationR plugin, OrbitManager orbitManager, 
                          GroundStationManager groundStationManager,
                          SatelliteCarrierManager carrierManager,
                          SolarActivityManager solarActivityManager) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        // The fiber network is taken from the network manager once, so it must exist before this
        // manager is built.
        this.fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        this.deviceFinder = new DeviceFinder(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        this.orbitManager = orbitManager;
        this.groundStationManager = groundStationManager;
        this.carrierManager = carrierManager;
        this.solarActivityManager = solarActivityManager;

        // These values are read once at construction, so a config reload does not affect an
        // existing instance.
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.signalSpeed = config.getDouble("systems.satellite.signal_speed", 20.0);
        this.groundStationPowerConsumption = config.getDouble("systems.satellite.ground_station_power_consumption", 5.0);
        this.groundStationReceivePower = config.getDouble("systems.satellite.ground_station_receive_power", 2.0);
        this.satelliteFuelConsumption = config.getDouble("systems.satellite.fuel_consumption", 0.001);
        this.relayDelayPerHop = config.getInt("systems.satellite.relay_delay_per_hop", 20);
        this.uplinkDelay = config.getInt("systems.satellite.uplink_delay", 10);
        this.downlinkDelay = config.getInt("systems.satellite.downlink_delay", 10);
    }

    /**
     * Send a message through the satellite network.
     */
    public boolean sendMessage(Message message) {
        Player sender = plugin.getServer().getPlayer(message.getSender());
        // A message without a receiver yields null and fails at the next check.
        Player receiver = message.getReceiver() != null ?
                plugin.getServer().getPlayer(message.getReceiver()) : null;

        // There is no online sender to notify, so this fails without a message.
        if (sender == null) {
            return false;
        }

        if (receiver == null || !receiver.isOnline()) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.receiver_offline");
            return false;
        }

        // Check if sender is in the allowed world
        if (!isInMainWorld(sender.getLocation())) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.wrong_world");
            return false;
        }

        // Check if receiver is in the allowed world
        if (!isInMainWorld(receiver.getLocation())) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.receiver_wrong_world");
            return false;
        }

        // Check if sender is in range of an accessible satellite
        Location senderLocation = sender.getLocation();
        String senderPhoneCarrierId = getPlayerSatelliteCarrierId(sender);
        List<Satellite> senderSatellites = findAccessibleSatellites(senderLocation, senderPhoneCarrierId);

        // A second, carrier-blind lookup runs only on failure. It tells the sender whether
        // coverage exists but the phone's carrier cannot use it.
        if (senderSatellites.isEmpty()) {
            // Check if there are satellites but carrier mismatch
            List<Satellite> anySatellites = orbitManager.findServiceableSatellites(senderLocation);
            if (!anySatellites.isEmpty()) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.carrier_mismatch");
            } else {
                ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.not_in_coverage");
            }
            return false;
        }

        // Check if receiver is in range of an accessible satellite
        Location receiverLocation = receiver.getLocation();
        String receiverPhoneCarrierId = getPlayerSatelliteCarrierId(receiver);
        List<Satellite> receiverSatellites = findAccessibleSatellites(receiverLocation, receiverPhoneCarrierId);

        if (receiverSatellites.isEmpty()) {
            // Check if there are satellites but carrier mismatch
            List<Satellite> anySatellites = orbitManager.findServiceableSatellites(receiverLocation);
            if (!anySatellites.isEmpty()) {
                // Receiver has satellite signal but their phone carrier doesn't match
                ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.receiver_carrier_mismatch");
            } else {
                ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.receiver_not_in_coverage");
            }
            return false;
        }

        // Use the first accessible satellite for both sender and receiver
        Satellite senderSatellite = senderSatellites.get(0);
        Satellite receiverSatellite = receiverSatellites.get(0);

        // Find ground stations associated with these satellites
        GroundStation senderGroundStation = findGroundStationForSatellite(senderSatellite);
        GroundStation receiverGroundStation = findGroundStationForSatellite(receiverSatellite);

        // Determine communication path type
        // Can use ground station path if: both have ground stations, both have fiber, and they're connected
        boolean useGroundStationPath = canUseGroundStationPath(sender, receiver, senderGroundStation, receiverGroundStation);
        
        List<Satellite> satelliteRelayPath = null;
        if (!useGroundStationPath) {
            // Try to find satellite relay path
            satelliteRelayPath = findSatelliteRelayPath(senderSatellite, receiverSatellite);
            // A path of fewer than two satellites cannot link two endpoints. If both players share
            // a satellite with a known position, the direct check returns [s, s], which passes
            // this test.
            if (satelliteRelayPath == null || satelliteRelayPath.size() < 2) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.no_link");
                return false;
            }
            // Notify sender about relay mode
            sender.sendMessage(Component.text("[" + plugin.getLanguageManager().getString("system.satellite.name") + "] ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("satellite.using_relay")).color(NamedTextColor.YELLOW)));
        }

        // Consume ground station power only if using ground station path
        if (useGroundStationPath) {
            // Power is drawn before any fuel is consumed, so a station without power stops the
            // send with no fuel spent. The sender station is charged first. The receiver station
            // is charged only when it is a different station.
            if (!consumeGroundStationResources(sender, senderGroundStation, receiverGroundStation)) {
                return false;
            }
        }

        // Consume satellite fuel
        senderSatellite.consumeFuel(satelliteFuelConsumption);
        // When sender and receiver share one satellite, it is charged once, not twice.
        if (!senderSatellite.getSatelliteId().equals(receiverSatellite.getSatelliteId())) {
            receiverSatellite.consumeFuel(satelliteFuelConsumption);
        }
        
        // Consume fuel for relay satellites
        if (satelliteRelayPath != null) {
            // Only the intermediate satellites (indices 1 to size-2) are charged here, at half
            // rate. Both endpoints were already charged above. A direct two-satellite path skips
            // this loop.
            for (int i = 1; i < satelliteRelayPath.size() - 1; i++) {
                satelliteRelayPath.get(i).consumeFuel(satelliteFuelConsumption * 0.5);
            }
        }

        // Get solar activity multiplier
        double solarDelayMultiplier = solarActivityManager.getDelayMultiplier();
        if (solarActivityManager.isSolarStorm()) {
            sender.sendMessage(Component.text("[" + plugin.getLanguageManager().getString("system.satellite.name") + "] ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("satellite.solar_storm_warning")).color(NamedTextColor.YELLOW)));
        }

        // Calculate delays based on path type
        DelayCalculation delays;
        if (useGroundStationPath) {
            boolean sameGs = senderGroundStation.getStationId().equals(receiverGroundStation.getStationId());
            delays = calculateMultiPhaseDelay(
                    senderLocation, senderSatellite, senderGroundStation,
                    receiverLocation, receiverSatellite, receiverGroundStation,
                    sameGs, solarDelayMultiplier
            );
            playMultiPhaseEffects(
                    senderLocation, senderSatellite, senderGroundStation,
                    receiverLocation, receiverSatellite, receiverGroundStation,
                    delays
            );
        } else {
            // Satellite relay path
            delays = calculateSatelliteRelayDelay(
                    senderLocation, receiverLocation, satelliteRelayPath, solarDelayMultiplier
            );
            playSatelliteRelayEffects(senderLocation, receiverLocation, satelliteRelayPath, delays);
        }

        // Set receiver's device ID based on path type
        String receiverDeviceId = useGroundStationPath ?
                receiverGroundStation.getStationId() :
                "satellite_relay";

        // The new message copies every field of the original and adds the receiver-side device id.
        Message messageWithReceiverDevice = Message.create(
                message.getSender(),
                message.getReceiver(),
                message.getContent(),
                message.getSystemType(),
                message.getEncryptionLevel(),
                message.getDeviceId(),
                receiverDeviceId
        );

        // Store message with delay
        messageStorageService.storeMessageDelayed(messageWithReceiverDevice, delays.totalDelay, () ->
                plugin.getSystemRegistry()
                        .getSystem(messageWithReceiverDevice.getSystemType())
                        .receiveMessage(messageWithReceiverDevice.getReceiver(), messageWithReceiverDevice)
        );

        // Report success
        String pathType = useGroundStationPath
                ? plugin.getLanguageManager().getString("satellite.path_ground_station")
                : plugin.getLanguageManager().getString("satellite.path_relay");
        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.satellite.message_sent",
                pathType, String.valueOf(delays.totalDelay / 20));

        // Grant advancement
        AdvancementManager advManager = plugin.getAdvancementManager();
        if (advManager != null) {
            advManager.grantAndCheckStage(sender, "stage4/satellite_comm");
        }

        return true;
    }

    /**
     * Check if communication can use ground station path.
     * Requires: both parties have ground stations with fiber, accessible to them, and connected.
     */
    private boolean canUseGroundStationPath(Player sender, Player receiver,
                                            GroundStation senderGs, GroundStation receiverGs) {
        // Both must have ground stations
        if (senderGs == null || receiverGs == null) {
            // A null station makes the caller fall back to the relay path rather than fail.
            return false;
        }

        // Check carrier access for ground stations
        if (!checkCarrierAccess(sender.getUniqueId(), senderGs) ||
            !checkCarrierAccess(receiver.getUniqueId(), receiverGs)) {
            return false;
        }

        // Both must have fiber connections
        if (!senderGs.hasFiberConnection() || !receiverGs.hasFiberConnection()) {
            return false;
        }

        // If same ground station, just need fiber link to that station (no fiber network needed)
        if (senderGs.getStationId().equals(receiverGs.getStationId())) {
            return true;
        }

        // Check if fiber switches are connected
        String senderFiberId = senderGs.getConnectedFiberSwitchId();
        String receiverFiberId = receiverGs.getConnectedFiberSwitchId();

        // A station can have a fiber connection and still have no switch id. Such a station cannot
        // route between two stations.
        if (senderFiberId == null || receiverFiberId == null) {
            return false;
        }

        return fiberNetwork.isConnected(senderFiberId, receiverFiberId);
    }

    /**
     * Consume power from ground stations for sending.
     */
    private boolean consumeGroundStationResources(Player sender, GroundStation senderGs, GroundStation receiverGs) {
        // Sender consumes transmission power
        if (!plugin.getPowerService().consumePower(senderGs.getStationId(), groundStationPowerConsumption)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.sender_ground_no_power");
            return false;
        }

        // Receiver consumes reception power
        boolean sameGs = senderGs.getStationId().equals(receiverGs.getStationId());
        if (!sameGs && !plugin.getPowerService().consumePower(receiverGs.getStationId(), groundStationReceivePower)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.satellite.receiver_ground_no_power");
            return false;
        }

        return true;
    }

    /**
     * Calculate delays for satellite relay communication.
     * Delay formula: uplink + relay hops + downlink
     */
    private DelayCalculation calculateSatelliteRelayDelay(Location senderLoc, Location receiverLoc,
                                                          List<Satellite> relayPath, double solarMultiplier) {
        DelayCalculation delays = new DelayCalculation();

        // Sender -> First satellite (uplink)
        Satellite firstSat = relayPath.get(0);
        Satellite lastSat = relayPath.get(relayPath.size() - 1);
        
        Location firstSatPos = firstSat.getCurrentPosition();
        Location lastSatPos = lastSat.getCurrentPosition();
        
        if (firstSatPos != null) {
            double uplinkDist = senderLoc.distance(firstSatPos);
            // Delays are in server ticks: distance / signalSpeed gives seconds and *20 converts to
            // ticks. Example: 300 blocks at the default 20 gives 15 s, which is 300 ticks, plus
            // uplinkDelay 10 for a total of 310. signalSpeed must be positive. At 0 the division
            // yields infinity and the cast saturates to Long.MAX_VALUE.
            delays.phase1 = uplinkDelay + (long)((uplinkDist / signalSpeed) * 20);
        } else {
            delays.phase1 = uplinkDelay;
        }

        // Inter-satellite relay (each hop adds delay)
        long relayDelay = 0;
        for (int i = 0; i < relayPath.size() - 1; i++) {
            Satellite sat1 = relayPath.get(i);
            Satellite sat2 = relayPath.get(i + 1);
            Location pos1 = sat1.getCurrentPosition();
            Location pos2 = sat2.getCurrentPosition();
            
            relayDelay += relayDelayPerHop;
            
            if (pos1 != null && pos2 != null) {
                // Calculate inter-satellite distance (approximate)
                double dx = pos1.getX() - pos2.getX();
                double dz = pos1.getZ() - pos2.getZ();
                double interSatDist = Math.sqrt(dx * dx + dz * dz);
                // Inter-satellite links travel at half the signal speed over horizontal distance
                // only. Example: 200 blocks at speed 20 gives 200 / 10 = 20 s, which is 400 ticks,
                // plus relayDelayPerHop 20 for 420 ticks on that hop.
                relayDelay += (long)((interSatDist / (signalSpeed * 0.5)) * 20); // Inter-sat links use half the signal speed
            }
        }
        delays.phase4 = relayDelay;

        // Last satellite -> Receiver (downlink)
        if (lastSatPos != null) {
            double downlinkDist = lastSatPos.distance(receiverLoc);
            delays.phase7 = downlinkDelay + (long)((downlinkDist / signalSpeed) * 20);
        } else {
            delays.phase7 = downlinkDelay;
        }

        // Apply solar activity multiplier
        delays.applyMultiplier(solarMultiplier);

        return delays;
    }

    /**
     * Play particle and sound effects for satellite relay communication.
     */
    private void playSatelliteRelayEffects(Location senderLoc, Location receiverLoc,
                                           List<Satellite> relayPath, DelayCalculation delays) {
        if (relayPath == null || relayPath.size() < 2) {
            return;
        }

        Location firstSatPos = relayPath.get(0).getCurrentPosition();
        Location lastSatPos = relayPath.get(relayPath.size() - 1).getCurrentPosition();

        // Uplink effect
        if (firstSatPos != null) {
            // Positions are captured now. Delayed effects draw between these points even if the
            // satellites have moved since.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getParticleManager().showSatelliteUplinkParticle(
                    senderLoc, firstSatPos, (int) delays.phase1
                );
                plugin.getSoundManager().playSatelliteUplinkSound(senderLoc);
            });
        }

        // Relay hops effects
        long currentDelay = delays.phase1;
        for (int i = 0; i < relayPath.size() - 1; i++) {
            Satellite sat1 = relayPath.get(i);
            Satellite sat2 = relayPath.get(i + 1);
            Location from = sat1.getCurrentPosition();
            Location to = sat2.getCurrentPosition();
            
            if (from != null && to != null) {
                double dx = from.getX() - to.getX();
                double dz = from.getZ() - to.getZ();
                double interSatDist = Math.sqrt(dx * dx + dz * dz);
                // This repeats the hop formula from calculateSatelliteRelayDelay, using unscaled
                // values. A change to either place must be mirrored here, or the particles drift
                // from the real delivery time.
                long hopDelay = relayDelayPerHop + (long)((interSatDist / (signalSpeed * 0.5)) * 20);
                
                final int particleDuration = (int) hopDelay;
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    plugin.getParticleManager().showSatelliteRelayParticle(from, to, particleDuration);
                }, currentDelay);
                
                currentDelay += hopDelay;
            }
        }

        // Downlink effect
        if (lastSatPos != null) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getParticleManager().showSatelliteDownlinkParticle(
                    lastSatPos, receiverLoc, (int) delays.phase7
                );
                plugin.getSoundManager().playSatelliteReceiveSound(receiverLoc);
            }, currentDelay);
        }
    }

    /**
     * Check if player's carrier has access to use ground station network.
     * Public networks (no specific carrier) are accessible to all.
     * Private carriers require subscription.
     *
     * @param playerId Player UUID
     * @param groundStation Ground station to check access for
     * @return true if player has access
     */
    private boolean checkCarrierAccess(UUID playerId,
                                       GroundStation groundStation) {
        String carrierId = groundStation.getCarrierId();

        // Null carrier means public network - free access
        if (carrierId == null) {
            return true;
        }

        SatelliteCarrier carrier = carrierManager.getCarrier(carrierId);
        // An unknown carrier id grants access.
        if (carrier == null) {
            // Carrier doesn't exist - allow access as fallback
            return true;
        }

        // Public networks are free for everyone
        if (carrier.isPublicNetwork()) {
            return true;
        }

        // Check if player is a subscriber of this carrier
        return carrier.isSubscriber(playerId);
    }

    /**
     * Calculate total delay for multi-phase communication.
     */
    private DelayCalculation calculateMultiPhaseDelay(
            Location senderLocation, Satellite senderSatellite, GroundStation senderGroundStation,
            Location receiverLocation, Satellite receiverSatellite, GroundStation receiverGroundStation,
            boolean sameGroundStation, double solarMultiplier
    ) {
        DelayCalculation delays = new DelayCalculation();

        // Phase 1: Sender device -> Sender's Satellite
        Location senderSatPos = senderSatellite.getCurrentPosition();
        Location senderGsLoc = senderGroundStation.getLocation();
        Location receiverSatPos = receiverSatellite.getCurrentPosition();
        Location receiverGsLoc = receiverGroundStation.getLocation();

        if (senderSatPos != null) {
            double dist = senderLocation.distance(senderSatPos);
            delays.phase1 = uplinkDelay + (long) ((dist / signalSpeed) * 20);
        } else {
            delays.phase1 = uplinkDelay;
        }

        // Phase 2: Sender's Satellite -> Sender's Ground Station
        if (senderSatPos != null && senderGsLoc != null) {
            double dist = senderSatPos.distance(senderGsLoc);
            delays.phase2 = downlinkDelay + (long) ((dist / signalSpeed) * 20);
        } else {
            delays.phase2 = downlinkDelay;
        }

        // Phase 3: Sender's Ground Station -> Sender's Fiber Switch (processing)
        delays.phase3 = 2;

        // Phase 4: Fiber-Optic transmission (distance-based, none for the same ground station)
        if (!sameGroundStation && senderGsLoc != null && receiverGsLoc != null) {
            double dx = senderGsLoc.getX() - receiverGsLoc.getX();
            double dz = senderGsLoc.getZ() - receiverGsLoc.getZ();
            double fiberDist = Math.sqrt(dx * dx + dz * dz);
            // Fiber speed is faster than wireless (roughly 5x signal speed)
            delays.phase4 = (long) ((fiberDist / (signalSpeed * 5)) * 20);
        }

        // Phase 5: Receiver's Fiber Switch -> Receiver's Ground Station (processing)
        delays.phase5 = 2;

        // Phase 6: Receiver's Ground Station -> Receiver's Satellite
        if (receiverGsLoc != null && receiverSatPos != null) {
            double dist = receiverGsLoc.distance(receiverSatPos);
            delays.phase6 = uplinkDelay + (long) ((dist / signalSpeed) * 20);
        } else {
            delays.phase6 = uplinkDelay;
        }

        // Phase 7: Receiver's Satellite -> Receiver device
        if (receiverSatPos != null) {
            double dist = receiverSatPos.distance(receiverLocation);
            delays.phase7 = downlinkDelay + (long) ((dist / signalSpeed) * 20);
        } else {
            delays.phase7 = downlinkDelay;
        }

        // Apply solar activity multiplier
        delays.applyMultiplier(solarMultiplier);

        return delays;
    }

    /**
     * Play particle and sound effects for multi-phase communication.
     */
    private void playMultiPhaseEffects(
            Location senderLocation, Satellite senderSatellite, GroundStation senderGroundStation,
            Location receiverLocation, Satellite receiverSatellite, GroundStation receiverGroundStation,
            DelayCalculation delays
    ) {
        // Each effect is scheduled at the sum of all earlier scaled phases. Phase 7 therefore
        // starts at totalDelay minus phase7 and ends at totalDelay.
        long currentDelay = 0;

        Location senderSatPos = senderSatellite.getCurrentPosition();
        Location senderGsLoc = senderGroundStation.getLocation();
        Location receiverSatPos = receiverSatellite.getCurrentPosition();
        Location receiverGsLoc = receiverGroundStation.getLocation();

        // Phase 1: Sender device -> Sender's Satellite
        if (senderSatPos != null) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getParticleManager().showSatelliteUplinkParticle(
                        senderLocation, senderSatPos, (int) delays.phase1
                );
                plugin.getSoundManager().playSatelliteUplinkSound(senderLocation);
            });
        }
        currentDelay += delays.phase1;

        // Phase 2: Sender's Satellite -> Sender's Ground Station
        final long phase2Delay = currentDelay;
        if (senderSatPos != null && senderGsLoc != null) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getParticleManager().showSatelliteDownlinkParticle(
                        senderSatPos, senderGsLoc, (int) delays.phase2
                );
                plugin.getSoundManager().playSatelliteDownlinkSound(senderGsLoc);
            }, phase2Delay);
        }
        currentDelay += delays.phase2;

        // Phases 3-5: Ground station processing and fiber transmission
        final long phase345Delay = currentDelay;
        // A missing station location skips this effect only. currentDelay still advances, so later
        // phases keep their timing.
        if (senderGsLoc != null && receiverGsLoc != null) {
            // The receive particle is scheduled from inside the send task. It fires at
            // phase345Delay plus phases 3 to 5, which is the moment phase 6 begins.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Ground station send particle
                plugin.getParticleManager().showSatelliteSendParticle(senderGsLoc);

                // Fiber transmission time
                long fiberDelay = delays.phase3 + delays.phase4 + delays.phase5;

                // Receive particle after delay
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    plugin.getParticleManager().showSatelliteReceiveParticle(receiverGsLoc);
                }, fiberDelay);
            }, phase345Delay);
        }
        currentDelay += delays.phase3 + delays.phase4 + delays.phase5;

        // Phase 6: Receiver's Ground Station -> Receiver's Satellite
        final long phase6Delay = currentDelay;
        if (receiverGsLoc != null && receiverSatPos != null) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getParticleManager().showSatelliteUplinkParticle(
                        receiverGsLoc, receiverSatPos, (int) delays.phase6
                );
            }, phase6Delay);
        }
        currentDelay += delays.phase6;

        // Phase 7: Receiver's Satellite -> Receiver device
        final long phase7Delay = currentDelay;
        if (receiverSatPos != null) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getParticleManager().showSatelliteDownlinkParticle(
                        receiverSatPos, receiverLocation, (int) delays.phase7
                );
                plugin.getSoundManager().playSatelliteReceiveSound(receiverLocation);
            }, phase7Delay);
        }
    }

    /**
     * Find the ground station associated with a satellite.
     */
    private GroundStation findGroundStationForSatellite(Satellite satellite) {
        Location satellitePos = satellite.getCurrentPosition();
        if (satellitePos == null) {
            return null;
        }

        // Look for ground stations within the satellite's service radius
        double serviceRadius = satellite.getOrbitType().getServiceRadius();
        List<GroundStation> stations = groundStationManager.findStationsInRange(satellitePos, serviceRadius);

        // Return the first ground station that:
        // 1. Has fiber connection capability
        // 2. Has carrier compatibility with the satellite
        for (GroundStation station : stations) {
            // The search is centred on the satellite's position, not the player's. The first
            // station in the order returned that has fiber and a compatible carrier wins. Whether
            // the player may use that station is checked separately in canUseGroundStationPath.
            if (station.hasFiberConnection() && canSatelliteAccessGroundStation(satellite, station)) {
                return station;
            }
        }

        return null;
    }

    /**
     * Check if a satellite can use a ground station based on carrier compatibility.
     * If either side has no carrier, they are compatible.
     * Otherwise same carrier ID or roaming agreement is required.
     *
     * @param satellite Satellite to check
     * @param groundStation Ground station to check access for
     * @return true if satellite can use this ground station
     */
    private boolean canSatelliteAccessGroundStation(Satellite satellite, GroundStation groundStation) {
        String satelliteCarrierId = satellite.getCarrierId();
        String stationCarrierId = groundStation.getCarrierId();

        // No carrier on either side - compatible
        if (satelliteCarrierId == null || stationCarrierId == null) {
            return true;
        }

        // Same carrier - compatible
        if (satelliteCarrierId.equals(stationCarrierId)) {
            return true;
        }

        // Check for roaming agreement (satellite's carrier has roaming agreement with station's carrier)
        SatelliteCarrier satelliteCarrier = carrierManager.getCarrier(satelliteCarrierId);
        // Roaming counts in either direction, so an agreement held by either carrier is enough.
        if (satelliteCarrier != null && satelliteCarrier.isRoamingPartner(stationCarrierId)) {
            return true;
        }

        // Check reverse roaming (station's carrier has roaming agreement with satellite's carrier)
        SatelliteCarrier stationCarrier = carrierManager.getCarrier(stationCarrierId);
        if (stationCarrier != null && stationCarrier.isRoamingPartner(satelliteCarrierId)) {
            return true;
        }

        return false;
    }

    /**
     * Check if two players can communicate via satellite.
     * Supports both ground station fiber network paths and satellite relay paths.
     */
    public boolean isConnected(Player sender, Player receiver) {
        // Get the satellite carrier IDs of both players' phones
        String senderCarrierId = getPlayerSatelliteCarrierId(sender);
        String receiverCarrierId = getPlayerSatelliteCarrierId(receiver);

        // Find satellites accessible to both players
        List<Satellite> senderSatellites = findAccessibleSatellites(sender.getLocation(), senderCarrierId);
        if (senderSatellites.isEmpty()) {
            return false;
        }

        List<Satellite> receiverSatellites = findAccessibleSatellites(receiver.getLocation(), receiverCarrierId);
        if (receiverSatellites.isEmpty()) {
            return false;
        }

        // Method 1: Try ground station fiber network path
        Satellite senderSat = senderSatellites.get(0);
        Satellite receiverSat = receiverSatellites.get(0);

        GroundStation senderGs = findGroundStationForSatellite(senderSat);
        GroundStation receiverGs = findGroundStationForSatellite(receiverSat);

        // Unlike sendMessage, this does not check carrier access to the stations, world, online
        // state or power. It can return true where a send would fail.
        if (senderGs != null && receiverGs != null &&
            senderGs.hasFiberConnection() && receiverGs.hasFiberConnection() &&
            (senderGs.getStationId().equals(receiverGs.getStationId()) ||
             (senderGs.getConnectedFiberSwitchId() != null && receiverGs.getConnectedFiberSwitchId() != null &&
              fiberNetwork.isConnected(senderGs.getConnectedFiberSwitchId(), receiverGs.getConnectedFiberSwitchId())))) {
            // The stations are the same, or their fiber switches are connected
            return true;
        }

        // Method 2: Try satellite relay path
        List<Satellite> relayPath = findSatelliteRelayPath(senderSat, receiverSat);
        return relayPath != null && relayPath.size() >= 2;
    }

    /**
     * Check if a location has satellite coverage.
     */
    public boolean hasSatelliteNearby(Location location) {
        // Carrier is ignored here, so coverage may be reported that the player's phone cannot use.
        return !orbitManager.findServiceableSatellites(location).isEmpty();
    }

    /**
     * Get the orbit manager instance.
     */
    public OrbitManager getOrbitManager() {
        return orbitManager;
    }

    /**
     * Get the ground station manager instance.
     */
    public GroundStationManager getGroundStationManager() {
        return groundStationManager;
    }

    /**
     * Get the carrier manager instance.
     */
    public SatelliteCarrierManager getCarrierManager() {
        return carrierManager;
    }

    /**
     * Get the solar activity manager instance.
     */
    public SolarActivityManager getSolarActivityManager() {
        return solarActivityManager;
    }

    /**
     * Get the satellite carrier ID from the first mobile phone in a player's inventory.
     * Returns null if no phone is found.
     */
    private String getPlayerSatelliteCarrierId(Player player) {
        // A helper instance is built on every call.
        MobilePhoneUtils mobilePhoneUtils = new MobilePhoneUtils(plugin);
        List<ItemStack> phones = mobilePhoneUtils.findPhonesInInventory(player);
        if (phones.isEmpty()) {
            return null;
        }
        // Only the first phone found decides the carrier. Any other phones the player carries are
        // ignored.
        return mobilePhoneUtils.getPhoneSatelliteCarrier(phones.get(0));
    }

    /**
     * Find satellites that are accessible to a phone based on carrier.
     *
     * @param location The location to find satellites near
     * @param phoneCarrierId The carrier ID of the phone (null for no carrier)
     * @return List of accessible satellites
     */
    private List<Satellite> findAccessibleSatellites(Location location, String phoneCarrierId) {
        List<Satellite> allSatellites = orbitManager.findServiceableSatellites(location);
        List<Satellite> accessible = new ArrayList<>();

        for (Satellite satellite : allSatellites) {
            if (canPhoneAccessSatellite(phoneCarrierId, satellite)) {
                accessible.add(satellite);
            }
        }

        return accessible;
    }

    /**
     * Check if a phone can access a satellite based on carrier compatibility.
     * Phones without a carrier can only use satellites without a carrier.
     * Phones with a carrier require a satellite with matching carrier ID or roaming agreement.
     *
     * @param phoneCarrierId Carrier ID of the phone (null if no carrier)
     * @param satellite Satellite to check
     * @return true if accessible
     */
    private boolean canPhoneAccessSatellite(String phoneCarrierId, Satellite satellite) {
        String satelliteCarrierId = satellite.getCarrierId();

        // Phone without carrier can only use satellites without carrier
        if (phoneCarrierId == null) {
            // This is stricter than the satellite-to-station and satellite-to-satellite rules,
            // where a null carrier on either side is compatible. Here a phone without a carrier
            // reaches only satellites without a carrier.
            return satelliteCarrierId == null;
        }

        // Phone has a carrier but satellite has none
        if (satelliteCarrierId == null) {
            return false;
        }

        // Same carrier - compatible
        if (phoneCarrierId.equals(satelliteCarrierId)) {
            return true;
        }

        // Check for roaming agreement
        SatelliteCarrier phoneCarrier = carrierManager.getCarrier(phoneCarrierId);
        if (phoneCarrier != null && phoneCarrier.isRoamingPartner(satelliteCarrierId)) {
            return true;
        }

        // Check reverse roaming (satellite's carrier has roaming agreement with phone's carrier)
        SatelliteCarrier satCarrier = carrierManager.getCarrier(satelliteCarrierId);
        if (satCarrier != null && satCarrier.isRoamingPartner(phoneCarrierId)) {
            return true;
        }

        return false;
    }

    /**
     * Internal class to track delay calculations for different phases.
     */
    private static class DelayCalculation {
        /**
         * All phases are in ticks. The relay path fills only phase1, phase4 and phase7.
         */
        long phase1 = 0;  // Sender -> Satellite
        long phase2 = 0;  // Satellite -> Ground Station
        long phase3 = 0;  // Ground Station -> Fiber Switch
        long phase4 = 0;  // Fiber transmission (or inter-satellite relay)
        long phase5 = 0;  // Fiber Switch -> Ground Station
        long phase6 = 0;  // Ground Station -> Satellite
        long phase7 = 0;  // Satellite -> Receiver
        long totalDelay = 0;

        void applyMultiplier(double multiplier) {
            phase1 = (long) (phase1 * multiplier);
            phase2 = (long) (phase2 * multiplier);
            phase6 = (long) (phase6 * multiplier);
            phase7 = (long) (phase7 * multiplier);
            // Only the wireless legs (phases 1, 2, 6 and 7) are scaled. The fixed processing
            // phases 3 and 5 and phase 4 are added unscaled, so a relay path's inter-satellite
            // time is not affected by solar activity. totalDelay is assigned only here, so every
            // delay calculator must call this last or the message is stored with a delay of 0.
            // Example: phase1 110 with multiplier 1.5 becomes 165, because the cast truncates
            // toward zero.
            totalDelay = phase1 + phase2 + phase3 + phase4 + phase5 + phase6 + phase7;
        }
    }

    /**
     * Find a relay path using BFS to find accessible neighboring satellites
     * @param sender Sending satellite
     * @param receiver Receiving satellite
     * @return List of satellites in relay path (including start and end), or null if no path found
     */
    private List<Satellite> findSatelliteRelayPath(Satellite sender, Satellite receiver) {
        // If directly connected, return direct path
        if (canSatellitesRelay(sender, receiver)) {
            return List.of(sender, receiver);
        }

        // BFS for multi-hop relay
        Queue<List<Satellite>> queue = new LinkedList<>();
        Set<UUID> visited = new HashSet<>();

        queue.add(List.of(sender));
        visited.add(sender.getSatelliteId());

        while (!queue.isEmpty()) {
            List<Satellite> currentPath = queue.poll();
            Satellite current = currentPath.get(currentPath.size() - 1);

            // Check all active satellites
            for (SatelliteEntity entity : orbitManager.getActiveSatellites().values()) {
                Satellite candidate = entity.getSatellite();

                // The loop scans every active satellite for each dequeued path, so the cost grows
                // with the number of active satellites times the number of explored paths.
                // Non-operational satellites never join a path, but the sender and receiver
                // themselves are not checked for this.
                if (!candidate.isOperational() || visited.contains(candidate.getSatelliteId())) {
                    continue;
                }

                // Check if current can relay to candidate
                if (canSatellitesRelay(current, candidate)) {
                    List<Satellite> newPath = new ArrayList<>(currentPath);
                    newPath.add(candidate);

                    // Check if candidate can reach receiver directly
                    if (candidate.getSatelliteId().equals(receiver.getSatelliteId()) ||
                        canSatellitesRelay(candidate, receiver)) {
                        // Complete the path
                        if (!candidate.getSatelliteId().equals(receiver.getSatelliteId())) {
                            newPath.add(receiver);
                        }
                        return newPath;
                    }

                    // Continue BFS
                    if (newPath.size() < 5) { // Limit path length
                        visited.add(candidate.getSatelliteId());
                        queue.add(newPath);
                    }
                }
            }
        }

        return null; // No relay path found
    }

    /**
     * Check if two satellites can relay signals to each other
     * Requires sufficient range and carrier compatibility
     */
    private boolean canSatellitesRelay(Satellite sat1, Satellite sat2) {
        Location pos1 = sat1.getCurrentPosition();
        Location pos2 = sat2.getCurrentPosition();

        if (pos1 == null || pos2 == null) return false;

        // Check distance between satellites
        double dx = pos1.getX() - pos2.getX();
        double dz = pos1.getZ() - pos2.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Maximum inter-satellite link range (combined service radius)
        double maxRange = sat1.getOrbitType().getServiceRadius() + sat2.getOrbitType().getServiceRadius();

        if (distance > maxRange) return false;

        // Check carrier compatibility
        return checkSatelliteCarrierCompatibility(sat1, sat2);
    }

    /**
     * Check if two satellites' carriers are compatible for relaying
     * Public networks (no carrier) are compatible with everyone
     */
    private boolean checkSatelliteCarrierCompatibility(Satellite sat1, Satellite sat2) {
        String carrier1 = sat1.getCarrierId();
        String carrier2 = sat2.getCarrierId();

        // Public networks compatible with all
        if (carrier1 == null || carrier2 == null) return true;

        // Same carrier is compatible
        if (carrier1.equals(carrier2)) return true;

        // Check roaming agreements
        SatelliteCarrier c1 = carrierManager.getCarrier(carrier1);
        SatelliteCarrier c2 = carrierManager.getCarrier(carrier2);

        // If either carrier has roaming agreement with the other, they're compatible
        return (c1 != null && c1.isRoamingPartner(carrier2)) ||
               (c2 != null && c2.isRoamingPartner(carrier1));
    }

    private boolean isInMainWorld(Location location) {
        if (location == null || location.getWorld() == null) return false;
        // Only a world named exactly "world" qualifies. A null location or world is rejected.
        return "world".equals(location.getWorld().getName());
    }
}
