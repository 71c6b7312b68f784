/*
 * Connects RadioManager to the CommunicationSystem interface. A player can use the system when
 * RadioManager finds a radio device for them, and delivery consists only of firing a
 * MessageReceiveEvent. sendMessage returns a future that is completed from a scheduled server
 * task: false when a MessageSendEvent listener cancels the send, the manager's result otherwise,
 * and false after logging and notifying the sender if an exception is thrown.
 */
package io.eldevan.mineCommunicationR.systems.stage3.radio;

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

/**
 * Radio communication system implementation
 */
public class RadioSystem implements CommunicationSystem {
    private final MineCommunicationR plugin;
    private final RadioManager radioManager;

    public RadioSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Each RadioSystem builds its own RadioManager, so the channel tracking and interference
        // data belong to this instance.
        this.radioManager = new RadioManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.RADIO;
    }

    @Override
    public boolean isAvailable(Player player) {
        return radioManager.hasRadioDevice(player);
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The event call and all block and world access happen inside the scheduled task, so they
        // run on the server thread whatever thread called sendMessage.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                MessageSendEvent sendEvent = new MessageSendEvent(message);
                Bukkit.getPluginManager().callEvent(sendEvent);
                if (sendEvent.isCancelled()) {
                    result.complete(false);
                    return;
                }
                boolean success = radioManager.sendMessage(message);
                result.complete(success);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(
                        sender,
                        "error.common.send_error"
                    );
                }
                result.complete(false);
            }
        });
        return result;
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
        // Only fires the event; showing the message to the player is left to listeners.
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        Bukkit.getPluginManager().callEvent(receiveEvent);
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // An offline receiver can never be sent to.
        if (receiverPlayer == null) return false;

        return radioManager.canCommunicate(sender, receiverPlayer);
    }

    /**
     * 获取无线电管理器
     */
    public RadioManager getRadioManager() {
        return radioManager;
    }
}
