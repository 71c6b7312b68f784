package io.eldevan.mineCommunicationR.systems.stage2.beacon;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Beacon communication system implementation
 * Implements CommunicationSystem interface for Stage 2
 */
public class BeaconSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    private final BeaconManager beaconManager;

    /**
     * Creates a new beacon communication system
     *
     * @param plugin The plugin instance
     */
    public BeaconSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.beaconManager = new BeaconManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.BEACON;
    }

    @Override
    public boolean isAvailable(Player player) {
        // Check if there's a beacon near the player
        return beaconManager.hasBeaconNearby(player.getLocation());
    }

    /**
     * Send using beacon (async-safe)
     * Scheduled to main thread via Bukkit scheduler
     */
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        
        // Schedule to main thread for Bukkit API operations
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Get sender player
                Player sender = plugin.getServer().getPlayer(message.getSender());
                // An offline sender completes with false and gets no error, since there is nobody
                // to tell.
                if (sender == null) {
                    result.complete(false);
                    return;
                }

                // Validate beacon still exists using DeviceValidationHelper
                DeviceValidationHelper deviceValidationHelper = new DeviceValidationHelper(plugin);
                Block beacon = deviceValidationHelper.getAndValidateDevice(message.getDeviceId(), "beacon");
                if (beacon == null) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.beacon.invalid_device");
                    result.complete(false);
                    return;
                }

                // Fire MessageSendEvent before signal
                MessageSendEvent sendEvent = new MessageSendEvent(message);
                // The event fires only after the beacon check passes, so listeners never see sends
                // from an invalid device. A cancelled event completes with false and sends the
                // player no error.
                Bukkit.getPluginManager().callEvent(sendEvent);
                
                if (sendEvent.isCancelled()) {
                    result.complete(false);
                    return;
                }

                // Send signal using BeaconManager with validated beacon
                boolean success = beaconManager.sendSignal(sender, beacon);
                result.complete(success);
            } catch (Exception e) {
                // Log exception and complete with false
                plugin.getLogger().log(Level.SEVERE, "Exception while sending signal", e);
                // The `sender` from the try block is out of scope here, so the player is looked up
                // again. The online check keeps the error from going to a player who has left.
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.common.send_error");
                }
                result.complete(false);
            }
        });
        
        return result;
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Both must have beacons in range
        if (!beaconManager.hasBeaconNearby(sender.getLocation())) {
            return false;
        }

        // Check if receiver is online and has beacon near them
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // getPlayer returns null for offline players, so an offline receiver can never be reached.
        if (receiverPlayer == null) {
            return false;
        }

        return beaconManager.hasBeaconNearby(receiverPlayer.getLocation());
    }

    /**
     * Get the beacon manager
     *
     * @return The beacon manager
     */
    public BeaconManager getBeaconManager() {
        return beaconManager;
    }
}
