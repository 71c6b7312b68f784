package io.eldevan.mineCommunicationR.systems.stage1.messenger;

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
 * Implementation of the messenger communication system.
 * Manages message delivery through AI entities that travel between post offices.
 * 
 * The messenger system provides an in-game, immersive way to send messages
 * using AI entities that physically carry the messages from the sender's
 * location to the receiver's post office.
 */
public class MessengerSystem implements CommunicationSystem {
    
    private final MineCommunicationR plugin;
    private final MessengerManager messengerManager;
    
    /**
     * Constructs a new MessengerSystem.
     *
     * @param plugin The plugin instance
     */
    public MessengerSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Each system builds its own MessengerManager, which holds all post office and delivery
        // state for this system.
        this.messengerManager = new MessengerManager(plugin);
    }
    
    @Override
    public SystemType getSystemType() {
        return SystemType.MESSENGER;
    }
    
    @Override
    public boolean isAvailable(Player player) {
        // Player must own or be associated with a post office
        return messengerManager.hasPostOffice(player);
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // The event is fired on the calling thread before any async work. A cancelled event
        // completes the future with false at once and never reaches the manager.
        MessageSendEvent sendEvent = new MessageSendEvent(message);
        Bukkit.getPluginManager().callEvent(sendEvent);
        if (sendEvent.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        // supplyAsync with no executor runs on the common ForkJoinPool, so
        // messengerManager.sendMessage runs off the server main thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Delegate to MessengerManager
                return messengerManager.sendMessage(message);
            } catch (Exception e) {
                // Exceptions are logged and turned into false, so the returned future never
                // completes exceptionally because of the manager.
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);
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
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        // The receive event fires even when no owner can be resolved afterwards.
        Bukkit.getPluginManager().callEvent(receiveEvent);
        // Messages are delivered physically by the messenger entity,
        // so this method notifies the receiver of arrival
        UUID ownerUuid = receiver;
        // An explicit receiver takes precedence. The device registry is asked only when the
        // receiver is null and the message names a receiver device.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            // Fallback: resolve via registry by device UUID
            DeviceValidationHelper helper = new DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "messenger");
        }
        // If no owner is resolved, or the owner is offline, no notification is sent and no error
        // is reported.
        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
            ErrorMessageHelper.sendLocalizedSuccess(receiverPlayer, "success.messenger.message_received");
            }
        }
    }
    
    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Sender must have a post office
        if (!messengerManager.hasPostOffice(sender)) {
            return false;
        }
        
        // Receiver must exist and be online
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // getPlayer(UUID) returns null for players who are not online, so an offline receiver can
        // never be sent to.
        if (receiverPlayer == null) {
            return false;
        }
        
        // Receiver must have a post office
        return messengerManager.hasPostOffice(receiverPlayer);
    }
    
    /**
     * Gets the messenger manager for this system.
     *
     * @return The MessengerManager instance
     */
    public MessengerManager getMessengerManager() {
        return messengerManager;
    }

}
