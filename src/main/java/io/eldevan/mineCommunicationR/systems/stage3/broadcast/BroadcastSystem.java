/*
 * Connects area broadcasting to the shared communication interface. sendMessage schedules its work
 * on the main server thread, fires a cancellable send event, and then passes validation, power use
 * and delivery to the BroadcastManager this class creates and owns. The manager's boolean becomes
 * the future's value. Availability and target checks always return true and receiveMessage does
 * nothing, because range is decided inside the manager at send time.
 */
package io.eldevan.mineCommunicationR.systems.stage3.broadcast;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Broadcast system implementation for area-based communication.
 */
public class BroadcastSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    private final BroadcastManager broadcastManager;

    public BroadcastSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.broadcastManager = new BroadcastManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.BROADCAST;
    }

    @Override
    public boolean isAvailable(Player player) {
        // Broadcast is always available
        return true;
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // Completed exactly once inside the scheduled task: false if the event is cancelled or an
        // exception occurs, otherwise the manager's result.
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Call MessageSendEvent
                MessageSendEvent sendEvent = new MessageSendEvent(message);
                Bukkit.getPluginManager().callEvent(sendEvent);
                // Cancelling returns false before the manager runs, so no power is consumed and no
                // one receives the message.
                if (sendEvent.isCancelled()) {
                    result.complete(false);
                    return;
                }

                // The manager returns true even when no player was in range, because the power has
                // already been spent by then.
                boolean success = broadcastManager.sendMessage(message);
                result.complete(success);

            } catch (Exception e) {
                // The exception is logged and an online sender gets a localized error, while the
                // future still completes with false.
                plugin.getLogger().log(Level.SEVERE, "Exception while sending broadcast message", e);
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.broadcast.send_error");
                }
                result.complete(false);
            }
        });

        return result;
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
        // Broadcast system doesn't use traditional message receiving
        // Messages are delivered directly by BroadcastManager
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Broadcast can send to anyone within range (checked at send time)
        return true;
    }

    /**
     * Get the broadcast manager.
     *
     * @return Broadcast manager
     */
    public BroadcastManager getBroadcastManager() {
        return broadcastManager;
    }
}
