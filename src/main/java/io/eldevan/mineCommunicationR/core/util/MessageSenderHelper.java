package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;

import java.util.logging.Level;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for message sender command validation and common delivery logic
 * Provides validation methods and unified message storage and notification
 */
public class MessageSenderHelper {

  private final MineCommunicationR plugin;
  private final MessageStorageService messageStorageService;
  private final DeviceValidationHelper deviceValidationHelper;

  public MessageSenderHelper(@NotNull MineCommunicationR plugin) {
    this.plugin = plugin;
    this.messageStorageService = plugin.getMessageStorageService();
    this.deviceValidationHelper = new DeviceValidationHelper(plugin);
  }

  /**
   * Validation result for sender and receiver
   */
  public static class ValidationResult {
    /**
     * Holds the outcome of a check. When valid is false, errorMessage holds localized text; when
     * valid is true it is null. receiver is null for broadcasts and whenever the receiver is
     * offline. sender is null only when the sender is offline.
     */
    private final boolean valid;
    private final Player sender;
    private final Player receiver;
    private final String errorMessage;

    public ValidationResult(boolean valid, Player sender, Player receiver, String errorMessage) {
      this.valid = valid;
      this.sender = sender;
      this.receiver = receiver;
      this.errorMessage = errorMessage;
    }

    public boolean isValid() {
      return valid;
    }

    public Player getSender() {
      return sender;
    }

    public Player getReceiver() {
      return receiver;
    }

    public String getErrorMessage() {
      return errorMessage;
    }
  }

  /**
   * Validates standard sender/receiver presence checks
   * 
   * @param message The message to validate
   * @return ValidationResult containing the result and any error message
   */
  public ValidationResult validateBasicConditions(@NotNull Message message){
    // The sender is checked first. If they are offline there is no one to tell, so the error text
    // is only returned.
    Player sender = plugin.getServer().getPlayer(message.getSender());
    if (sender == null) {
      return new ValidationResult(false, null, null,
          ErrorMessageHelper.getLocalizedString("error.common.sender_offline"));
    }

    // Broadcasts skip the receiver check and come back valid with a null receiver.
    if (message.isBroadcast()) {
      return new ValidationResult(true, sender, null, null);
    }

    Player receiver = plugin.getServer().getPlayer(message.getReceiver());
    if (receiver == null) {
      // The sender is online here, so they are told directly. The same text is also returned, so
      // by the time the caller sees this result the sender already has the message.
      ErrorMessageHelper.sendLocalizedError(sender, "error.common.receiver_offline");
      return new ValidationResult(false, sender, null,
          ErrorMessageHelper.getLocalizedString("error.common.receiver_offline"));
    }

    return new ValidationResult(true, sender, receiver, null);
  }

  /**
   * Validates sender device and returns it
   * 
   * @param message            The message containing device information
   * @param expectedDeviceType The expected device type (from PDCManager
   *                           constants)
   * @param errorMessage       Currently unused; localized messages are sent instead
   * @return The validated sender device block, or null if invalid
   */
  @Nullable
  public Block validateAndGetSenderDevice(@NotNull Message message, @NotNull String expectedDeviceType,
      @NotNull String errorMessage) {
    // Only null is caught here. An empty ID passes through, is rejected by getAndValidateDevice,
    // and is reported as an invalid device.
    String deviceId = message.getDeviceId();
    if (deviceId == null) {
      // The sender may be offline or null; ErrorMessageHelper then sends nothing.
      Player sender = plugin.getServer().getPlayer(message.getSender());
      ErrorMessageHelper.sendLocalizedError(sender, "error.common.no_sender_device");
      return null;
    }

    Block senderDevice = deviceValidationHelper.getAndValidateDevice(deviceId, expectedDeviceType);
    if (senderDevice == null) {
      Player sender = plugin.getServer().getPlayer(message.getSender());
      ErrorMessageHelper.sendLocalizedError(sender, "error.common.invalid_sender_device");
      return null;
    }

    return senderDevice;
  }

  /**
   * Validates receiver device and returns it
   * 
   * @param message            The message containing device information
   * @param expectedDeviceType The expected device type (from PDCManager
   *                           constants)
   * @param errorMessage       Currently unused; localized messages are sent instead
   * @return The validated receiver device block, or null if invalid
   */
  @Nullable
  public Block validateAndGetReceiverDevice(@NotNull Message message, @NotNull String expectedDeviceType,
      @NotNull String errorMessage) {
    // A broadcast has no receiver device. Null here is not an error and sends no message, so
    // callers must tell the two apart with isBroadcast.
    if (message.isBroadcast()) {
      return null;
    }

    String receiverDeviceId = message.getReceiverDeviceId();
    if (receiverDeviceId == null) {
      Player sender = plugin.getServer().getPlayer(message.getSender());
      ErrorMessageHelper.sendLocalizedError(sender, "error.common.no_receiver_device");
      return null;
    }

    Block receiverDevice = deviceValidationHelper.getAndValidateDevice(receiverDeviceId, expectedDeviceType);
    if (receiverDevice == null) {
      Player sender = plugin.getServer().getPlayer(message.getSender());
      ErrorMessageHelper.sendLocalizedError(sender, "error.common.invalid_receiver_device");
      return null;
    }

    return receiverDevice;
  }

  /**
   * Unified message storage and notification logic
   * 
   * @param message               The message to store
   * @param delayTicks            Delay in ticks before storing
   * @param receiverNotification  Message to send to receiver (null for no
   *                              notification)
   * @param senderSuccessMessage  Message to send to sender (null for no
   *                              notification)
   */
  public void storeMessageAndNotify(@NotNull Message message, long delayTicks,
      @Nullable String receiverNotification, @Nullable String senderSuccessMessage) {
    messageStorageService.storeMessageDelayed(message, delayTicks, () -> {
      // The receiver is looked up again when the callback runs, because they may have gone offline
      // during the delay. A broadcast gets no notification but is still handed to its system.
      if (!message.isBroadcast() && receiverNotification != null) {
        Player receiver = plugin.getServer().getPlayer(message.getReceiver());
        if (receiver != null && receiver.isOnline()) {
          ErrorMessageHelper.sendSuccess(receiver, receiverNotification);
        }
      }

      plugin.getSystemRegistry().getSystem(message.getSystemType())
          .receiveMessage(message.getReceiver(), message);
    });

    // This runs right after scheduling, not after the delayed store finishes.
    if (senderSuccessMessage != null) {
      Player sender = plugin.getServer().getPlayer(message.getSender());
      if (sender != null) {
        ErrorMessageHelper.sendSuccess(sender, senderSuccessMessage);
      }
    }
  }

  /**
   * Simplified version for systems without delay in main thread lambda
   * Stores message first, then executes delivery logic
   * 
   * @param message               The message to store
   * @param receiverNotification  Message to send to receiver (null for no notification)
   * @param senderSuccessMessage  Message to send to sender (null for no notification)
   */
  public void storeMessageAndNotifyImmediate(@NotNull Message message,
      @Nullable String receiverNotification, @Nullable String senderSuccessMessage) {
    // A false result, already logged by storeMessage, ends with no delivery or notification.
    // Exceptions reach the handler below.
    messageStorageService.storeMessage(message).thenAccept(success -> {
      if (success) {
        // Delivery moves back to the main server thread, because the future may complete on
        // another thread and Bukkit player calls belong on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
          if (!message.isBroadcast() && receiverNotification != null) {
            Player receiver = plugin.getServer().getPlayer(message.getReceiver());
            if (receiver != null && receiver.isOnline()) {
              ErrorMessageHelper.sendSuccess(receiver, receiverNotification);
            }
          }

          plugin.getSystemRegistry().getSystem(message.getSystemType())
              .receiveMessage(message.getReceiver(), message);

          if (senderSuccessMessage != null) {
            Player sender = plugin.getServer().getPlayer(message.getSender());
            if (sender != null) {
              ErrorMessageHelper.sendSuccess(sender, senderSuccessMessage);
            }
          }
        });
      }
    }).exceptionally(throwable -> {
      // exceptionally sits on the thenAccept stage, so it also catches exceptions thrown inside
      // the success lambda, such as a failure to schedule the task. Returning null completes the
      // chain normally.
      plugin.getLogger().log(Level.SEVERE,
          ErrorMessageHelper.getLocalizedString("error.common.storage_error"), throwable);
      return null;
    });
  }
}
