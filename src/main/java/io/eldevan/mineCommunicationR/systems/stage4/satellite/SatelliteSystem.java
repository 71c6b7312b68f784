package io.eldevan.mineCommunicationR.systems.stage4.satellite;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.backhaul.HybridBackhaulManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteDisplayManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.lifecycle.SatelliteLifecycleManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitConfig;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.solar.SolarActivityManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Satellite communication system
 * Players can send messages through satellite networks
 */
public class SatelliteSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    private final SatelliteManager satelliteManager;
    private final OrbitManager orbitManager;
    private final GroundStationManager groundStationManager;
    private final SatelliteCarrierManager carrierManager;
    private final SolarActivityManager solarActivityManager;
    private final SatelliteLifecycleManager lifecycleManager;
    private final SatelliteDisplayManager displayManager;
    private final HybridBackhaulManager backhaulManager;
    private final OrbitConfig orbitConfig;
    private final BukkitTask fuelCheckTask;

    /**
     * Order matters here. OrbitType is set up from config before any manager is created. Display
     * and carrier managers exist before they are linked into the lifecycle and backhaul managers.
     * Creating this object also starts orbit updates, periodic saving, display updates and fuel
     * checks, which keep running until shutdown() is called.
     */
    public SatelliteSystem(MineCommunicationR plugin) {
        this.plugin = plugin;

        // Initialize orbit configuration from plugin config
        this.orbitConfig = new OrbitConfig(plugin.getConfigManager().getConfig());

        // Initialize OrbitType with configuration
        OrbitType.initialize(orbitConfig);

        // Initialize all satellite-related managers
        this.orbitManager = new OrbitManager(plugin);
        this.groundStationManager = new GroundStationManager(plugin);
        this.carrierManager = new SatelliteCarrierManager(plugin);
        this.solarActivityManager = new SolarActivityManager(plugin);

        // Initialize lifecycle manager and display manager
        this.displayManager = new SatelliteDisplayManager(plugin, orbitManager);
        this.lifecycleManager = new SatelliteLifecycleManager(plugin, orbitManager);
        // The lifecycle manager is built without a display manager and gets it only through this
        // setter, right after construction.
        this.lifecycleManager.setDisplayManager(displayManager); // Link display manager

        // Initialize backhaul manager
        this.backhaulManager = new HybridBackhaulManager(plugin, groundStationManager, orbitManager);
        // The carrier manager is passed in by setter, not by the constructor, so the backhaul
        // manager has none until this line runs.
        this.backhaulManager.setSatelliteCarrierManager(carrierManager); // Link carrier manager

        // Initialize satellite manager with all dependencies
        this.satelliteManager = new SatelliteManager(plugin, orbitManager, groundStationManager,
                                                    carrierManager, solarActivityManager);

        // Start orbit updates and periodic save
        orbitManager.startOrbitUpdates();
        // Scheduled work starts only after every manager is created and linked.
        orbitManager.startPeriodicSave();

        // Start display updates
        displayManager.startDisplayUpdates();

        // Warn owners of low fuel once a minute
        this.fuelCheckTask = Bukkit.getScheduler().runTaskTimer(plugin, lifecycleManager::checkFuelLevels, 1200L, 1200L);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.SATELLITE;
    }

    /**
     * Availability depends on the player's current location, so it can change as the player moves.
     */
    @Override
    public boolean isAvailable(Player player) {
        // Check if there is a satellite near the player
        return satelliteManager.hasSatelliteNearby(player.getLocation());
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // Call MessageSendEvent
        MessageSendEvent sendEvent = new MessageSendEvent(message);
        // The event is raised on the calling thread before any async work, so listeners can
        // cancel. A cancelled send resolves to false without reaching the satellite manager.
        Bukkit.getPluginManager().callEvent(sendEvent);

        // Check if event was cancelled
        if (sendEvent.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }

        // Runs on the common fork-join pool, off the server thread. Exceptions are caught inside,
        // so callers always get true or false, never an exceptional future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Send message through satellite network
                return satelliteManager.sendMessage(message);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);

                // Send localized error message to player
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.common.send_error");
                }

                return false;
            }
        });
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
        // Call MessageReceiveEvent
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        // The event is raised before the owner lookup, so listeners see every received message,
        // even when no online player is notified.
        Bukkit.getPluginManager().callEvent(receiveEvent);

        // Get receiver player (may be offline)
        UUID ownerUuid = receiver;
        // A null receiver falls back to the owner of the receiver device, looked up among
        // "satellite" devices only. If both are null, nobody is notified.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            DeviceValidationHelper helper = new DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "satellite");
        }

        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            // Only a chat notice is sent here, with no system sound.
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
                // Send localized success message
                ErrorMessageHelper.sendLocalizedSuccess(receiverPlayer,
                        "success.satellite.message_received");
            }
        }
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Get receiver player
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // The connection check needs both players online, so a receiver who is not online cannot
        // be targeted.
        if (receiverPlayer == null) {
            return false;
        }

        // Check if there's a satellite connection between the two players
        return satelliteManager.isConnected(sender, receiverPlayer);
    }

    /**
     * Shutdown satellite system and save data
     */
    public void shutdown() {
        // Periodic saving stops before the final full save, so that save is the last write. Orbit
        // and display updates are stopped afterwards.
        orbitManager.stopPeriodicSave();
        orbitManager.saveAllSatellites();
        orbitManager.stopOrbitUpdates();
        displayManager.stopDisplayUpdates();
        fuelCheckTask.cancel();
    }

    // ===== Getters =====

    public SatelliteManager getSatelliteManager() {
        return satelliteManager;
    }

    public OrbitManager getOrbitManager() {
        return orbitManager;
    }

    public GroundStationManager getGroundStationManager() {
        return groundStationManager;
    }

    public SatelliteCarrierManager getCarrierManager() {
        return carrierManager;
    }

    public SolarActivityManager getSolarActivityManager() {
        return solarActivityManager;
    }

    public SatelliteLifecycleManager getLifecycleManager() {
        return lifecycleManager;
    }

    public SatelliteDisplayManager getDisplayManager() {
        return displayManager;
    }

    public HybridBackhaulManager getBackhaulManager() {
        return backhaulManager;
    }

    public OrbitConfig getOrbitConfig() {
        return orbitConfig;
    }
}
