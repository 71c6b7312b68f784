/*
 * Sends and receives telephone messages through the shared communication interface. sendMessage
 * does its work in a task on the main server thread. It fires a cancellable send event, finds a
 * sender telephone block and a target phone number, then hands both to TelephoneManager to dial.
 * Device lookups first try the explicit device IDs and then fall back to the nearest telephone
 * within 50 blocks of the online player concerned. receiveMessage fires a receive event and
 * notifies the device owner with a localized message and a sound, while the availability and
 * reachability checks go to the manager this class creates and owns.
 */
package io.eldevan.mineCommunicationR.systems.stage2.telephone;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Telephone communication system implementation.
 * Uses connection-based communication.
 */
public class TelephoneSystem implements CommunicationSystem {

    private final MineCommunicationR plugin;
    /**
     * Every method uses this one manager instance, and getTelephoneManager returns the same
     * instance, so callers work on the same manager state.
     */
    private final TelephoneManager telephoneManager;

    public TelephoneSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.telephoneManager = new TelephoneManager(plugin);
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.TELEPHONE;
    }

    @Override
    public boolean isAvailable(Player player) {
        // Check if player has a telephone device
        return telephoneManager.hasTelephoneDevice(player);
    }

    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // Returned at once and completed later inside the scheduled task, where each exit path
        // (cancelled, no sender device, no number, dial result, exception) completes it exactly
        // once.
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        // The event call and the block and world lookups run inside a scheduled task, so they
        // happen on the main server thread even when sendMessage is called from another thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Call MessageSendEvent
                MessageSendEvent sendEvent = new MessageSendEvent(message);
                Bukkit.getPluginManager().callEvent(sendEvent);
                // A listener that cancels the event stops the send before any device lookup, and
                // the sender sees no error message.
                if (sendEvent.isCancelled()) {
                    result.complete(false);
                    return;
                }

                // Telephone requires sender to have a device
                Block senderDevice = null;
                String targetPhoneNumber = null;

                // If deviceId is specified, validate sender has that device
                if (message.getDeviceId() != null) {
                    // An ID that does not resolve leaves senderDevice null, so the nearest-device
                    // search below handles both a missing ID and an unresolvable one.
                    senderDevice = DeviceFinder.getBlockFromDeviceId(
                            plugin, message.getDeviceId(), "telephone");
                }

                if (senderDevice == null) {
                    // Try to find nearest device if not specified or invalid
                    Player sender = plugin.getServer().getPlayer(message.getSender());
                    // If the sender is offline, getPlayer returns null and no search happens, so
                    // the send fails below without an error message.
                    if (sender != null) {
                        senderDevice = new DeviceFinder(plugin).findNearestDevice(
                                sender.getLocation(), "telephone", 50.0);
                    }
                }

                // For example, a sender with no usable device ID and no telephone within 50 blocks
                // ends here and gets the sender_not_found error.
                if (senderDevice == null) {
                    // Sender doesn't have a telephone device
                    Player sender = plugin.getServer().getPlayer(message.getSender());
                    if (sender != null) {
                        ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.sender_not_found");
                    }
                    result.complete(false);
                    return;
                }

                // Find receiver device
                if (message.getReceiverDeviceId() != null) {
                    // If receiverDeviceId is specified, use it
                    Block receiverDevice = DeviceFinder.getBlockFromDeviceId(
                            plugin, message.getReceiverDeviceId(), "telephone");
                    if (receiverDevice != null) {
                        // If this leaves the number null, the receiver's nearest telephone is
                        // tried next.
                        targetPhoneNumber = telephoneManager.getPhoneNumber(receiverDevice);
                    }
                }

                // This runs when no receiver device ID was given, when the ID did not resolve, or
                // when its block gave no number, and it only works for an online receiver.
                if (targetPhoneNumber == null && message.getReceiver() != null) {
                    // Try to find receiver's nearest telephone device
                    Player receiver = plugin.getServer().getPlayer(message.getReceiver());
                    if (receiver != null) {
                        Block receiverDevice = new DeviceFinder(plugin).findNearestDevice(
                                receiver.getLocation(), "telephone", 50.0);
                        if (receiverDevice != null) {
                            targetPhoneNumber = telephoneManager.getPhoneNumber(receiverDevice);
                        }
                    }
                }

                // Both receiver routes failed, so nothing is dialed.
                if (targetPhoneNumber == null) {
                    // Receiver doesn't have a telephone number
                    Player sender = plugin.getServer().getPlayer(message.getSender());
                    if (sender != null) {
                        ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.receiver_no_number");
                    }
                    result.complete(false);
                    return;
                }

                // Dial and send
                boolean success = telephoneManager.dialAndSendMessage(
                        senderDevice, targetPhoneNumber, message);

                // The result is exactly the manager's dial outcome, and no success message is sent
                // to the sender here.
                result.complete(success);

            } catch (Exception e) {
                // Any exception from the event, the lookups or the dial is logged with its stack
                // trace and becomes a false result, so the future still completes.
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.telephone.send_error");
                }
                result.complete(false);
            }
        });

        return result;
    }

    @Override
    public void receiveMessage(UUID receiver, Message message) {
        // Call MessageReceiveEvent
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        // The event's state is never checked afterwards, so listeners cannot stop the notification
        // below.
        Bukkit.getPluginManager().callEvent(receiveEvent);

        // Determine actual owner
        UUID ownerUuid = receiver;
        // A null receiver UUID falls back to the owner recorded for the receiver device ID, and if
        // both give nothing, no one is notified.
        if (ownerUuid == null && message.getReceiverDeviceId() != null) {
            DeviceValidationHelper helper =
                    new DeviceValidationHelper(plugin);
            ownerUuid = helper.getDeviceOwnerById(message.getReceiverDeviceId(), "telephone");
        }

        if (ownerUuid != null) {
            Player receiverPlayer = plugin.getServer().getPlayer(ownerUuid);
            // Only an online owner gets the notice and the sound.
            if (receiverPlayer != null && receiverPlayer.isOnline()) {
                ErrorMessageHelper.sendLocalizedSuccess(
                        receiverPlayer,
                        "success.telephone.message_received"
                );

                plugin.getSoundManager().playSystemSound(receiverPlayer, SystemType.TELEPHONE);
            }
        }
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // An offline or unknown receiver gives false before the manager is asked.
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        if (receiverPlayer == null) {
            return false;
        }

        // Check if both have devices and can connect
        return telephoneManager.isConnected(sender, receiverPlayer);
    }

    /**
     * Get the telephone manager.
     *
     * @return Telephone manager
     */
    public TelephoneManager getTelephoneManager() {
        return telephoneManager;
    }
}
