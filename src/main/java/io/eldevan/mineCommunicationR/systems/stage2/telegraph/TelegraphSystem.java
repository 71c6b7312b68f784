/*
 * Implements the telegraph CommunicationSystem around one TelegraphManager created in the
 * constructor, which answers availability and connection checks and carries out sends. Other code,
 * such as the station GUI, reaches that same manager through getTelegraphManager. sendMessage
 * defers its work to a scheduler task: it fires a cancellable MessageSendEvent, passes the message
 * to the manager if the event is not cancelled, and completes the returned future with the
 * outcome. receiveMessage fires a MessageReceiveEvent, then tells the owning player, if online,
 * that a message arrived.
 */
package io.eldevan.mineCommunicationR.systems.stage2.telegraph;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Telegraph communication system implementation
 */
public class TelegraphSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    /**
     * Created once per system and never replaced, so every caller of getTelegraphManager shares
     * the same station state.
     */
    private final TelegraphManager telegraphManager;

    public TelegraphSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.telegraphManager = new TelegraphManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.TELEGRAPH;
    }

    @Override
    public boolean isAvailable(Player player) {
        // Telegraph is available if player has access to a telegraph station
        return telegraphManager.hasTelegraphStation(player);
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // The future is returned before the task runs and is completed later on the server thread.
        // Blocking the server thread on it would stop the task from ever running.
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Fire send event
                MessageSendEvent sendEvent = new MessageSendEvent(message);
                Bukkit.getPluginManager().callEvent(sendEvent);

                // A cancelled send completes with false without reaching the manager, so listeners
                // can veto delivery.
                if (sendEvent.isCancelled()) {
                    result.complete(false);
                    return;
                }

                // Send through telegraph manager
                boolean success = telegraphManager.sendMessage(message);

                result.complete(success);

            } catch (Exception e) {
                // Any Exception from event listeners or the manager is logged and the future still
                // completes with false, so callers are not left waiting on it.
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);

                // Get sender player for error feedback
                Player sender = plugin.getServer().getPlayer(message.getSender());
                // getPlayer returns null for a sender who is offline, so error feedback goes only
                // to a sender who is still connected.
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
        // Fire receive event
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        // The event is fired with the receiver exactly as passed, which may be null, before any
        // owner lookup is done.
        Bukkit.getPluginManager().callEvent(receiveEvent);

        // Find the actual receiver player for notification
        UUID ownerUuid = receiver;
        // With no receiver UUID, the owner of the receiving telegraph device is looked up by its
        // id. If both are null, no one is notified, although the event has already fired.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            // Look up owner from device ID using DeviceValidationHelper
            DeviceValidationHelper helper = new DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "telegraph");
        }

        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
                ErrorMessageHelper.sendLocalizedSuccess(receiverPlayer, "success.telegraph.message_received");
            }
        }
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // getPlayer(UUID) only finds online players, so sending to an offline receiver is always
        // refused here.
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        if (receiverPlayer == null) {
            return false;
        }

        // Once the receiver is online, the manager alone decides whether the two players'
        // telegraphs are connected.
        return telegraphManager.isConnected(sender, receiverPlayer);
    }

    /**
     * Get the telegraph manager for advanced telegraph operations
     * @return The telegraph manager
     */
    public TelegraphManager getTelegraphManager() {
        return telegraphManager;
    }
}
