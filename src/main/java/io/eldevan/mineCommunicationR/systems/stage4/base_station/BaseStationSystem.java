/*
 * Plugs the base-station channel into the shared communication interface by handing availability
 * checks, connection checks and delivery to a BaseStationManager created for each instance.
 * Sending first fires a cancellable send event, then schedules the manager's send on the server's
 * main thread and returns a future completed with its result, or with false on cancel or
 * exception. Receiving fires a receive event, resolves the owner from the receiver device id when
 * no player id is given, and notifies that player if online.
 */
package io.eldevan.mineCommunicationR.systems.stage4.base_station;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BaseStationSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    private final BaseStationManager baseStationManager;

    public BaseStationSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.baseStationManager = new BaseStationManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.BASE_STATION;
    }

    @Override
    public boolean isAvailable(Player player) {
        // A player counts as reachable on this channel with either a fixed base station or a
        // mobile device; either one suffices.
        return baseStationManager.hasBaseStation(player) || baseStationManager.hasMobileDevice(player);
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        MessageSendEvent sendEvent = new MessageSendEvent(message);
        Bukkit.getPluginManager().callEvent(sendEvent);

        // A listener that cancels the send event stops the message here, before any task is
        // scheduled, and the caller gets an already-completed false.
        if (sendEvent.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // runTask queues the work for a later tick on the main thread, so the returned future is
        // normally still incomplete when this method returns.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                boolean result = baseStationManager.sendMessage(message);
                future.complete(result);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);
                // On failure the sender, looked up by UUID, gets a localized error only if still
                // online; the future then completes with false rather than exceptionally, so
                // callers only ever see a boolean.
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.common.send_error");
                }
                future.complete(false);
            }
        });
        return future;
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        Bukkit.getPluginManager().callEvent(receiveEvent);

        // Determine owner UUID if not provided
        UUID ownerUuid = receiver;
        // With no receiver UUID, the device id is resolved to its owner under the base_station
        // device type; if both are null no one is notified, although the receive event has already
        // fired with the null receiver.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper helper =
                new io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "base_station");
        }

        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
                ErrorMessageHelper.sendLocalizedSuccess(receiverPlayer, "success.base_station.message_received");
                plugin.getSoundManager().playSystemSound(receiverPlayer, SystemType.BASE_STATION);
            }
        }
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Unknown or offline receivers are rejected up front because the manager's connection
        // check takes a Player object rather than a UUID.
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        if (receiverPlayer == null) {
            return false;
        }
        return baseStationManager.isConnected(sender, receiverPlayer);
    }

    public BaseStationManager getBaseStationManager() {
        return baseStationManager;
    }
}
