/*
 * Adapts quantum node mechanics to the shared CommunicationSystem interface, handing availability,
 * entanglement checks and delivery to a QuantumManager it creates and owns. Sending first fires a
 * MessageSendEvent on the calling thread, then runs the manager's send on the common fork-join
 * pool, turning any exception into a logged failure and a false result. Receiving fires a
 * MessageReceiveEvent, finds the owner of the target device when no receiver UUID is given, and
 * notifies that player if online.
 */
package io.eldevan.mineCommunicationR.systems.stage4.quantum;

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
 * Quantum communication system
 * Quantum nodes entangled with each other can communicate instantaneously
 */
public class QuantumSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    private final QuantumManager quantumManager;

    public QuantumSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Each QuantumSystem builds its own manager, and getQuantumManager hands out this same
        // instance to callers.
        this.quantumManager = new QuantumManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.QUANTUM;
    }

    @Override
    public boolean isAvailable(Player player) {
        // Check if player has a quantum node
        return quantumManager.hasQuantumNode(player);
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // Call MessageSendEvent
        MessageSendEvent sendEvent = new MessageSendEvent(message);
        // Listeners run before any work is queued, so a cancellation stops the send before the
        // manager ever sees the message.
        Bukkit.getPluginManager().callEvent(sendEvent);

        // Check if event was cancelled
        if (sendEvent.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }

        // The manager's send and the error reply below run off the main server thread; the future
        // completes with the manager's boolean, or with false on an exception.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Send via quantum entanglement
                return quantumManager.sendMessage(message);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);

                // Send localized error message to player
                Player sender = plugin.getServer().getPlayer(message.getSender());
                // The sender may have logged off while the task ran, so the error reply goes only
                // to a player who is still online.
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
        // The event fires even when no owner is found or the owner is offline, and whether it was
        // cancelled is not checked here.
        Bukkit.getPluginManager().callEvent(receiveEvent);

        // Get receiver player (may be offline)
        UUID ownerUuid = receiver;
        // With no receiver UUID, the owner is looked up from the message's target device ID under
        // the "quantum" type; if both are null, no one is notified.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            DeviceValidationHelper helper = new DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "quantum");
        }

        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
                // Send localized success message
                ErrorMessageHelper.sendLocalizedSuccess(receiverPlayer,
                        "success.quantum.message_received");

                // Play system announcement sound
                plugin.getSoundManager().playSystemSound(receiverPlayer, SystemType.QUANTUM);
            }
        }
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Get receiver player
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // getPlayer finds only online players, so a receiver who is offline is refused here before
        // entanglement is even checked.
        if (receiverPlayer == null) {
            return false;
        }

        // Check if quantum nodes are entangled
        return quantumManager.isEntangled(sender, receiverPlayer);
    }

    public QuantumManager getQuantumManager() {
        return quantumManager;
    }
}
