/*
 * Value object for one message between players: sender and optional receiver UUIDs, Adventure text
 * content, channel type, encryption level, and sending and receiving device identifiers, all held
 * in final fields. Instances come only from the static factories, which all end in the private
 * constructor that stamps a fresh random id and the current time. A null receiver marks a
 * broadcast: create picks the direct or broadcast factory from that, and isBroadcast reads it
 * back.
 */
package io.eldevan.mineCommunicationR.core.communication;

import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class Message {
    private final UUID messageId;
    private final UUID sender;
    private final UUID receiver;
    private final Component content;
    private final CommunicationSystem.SystemType systemType;
    private final EncryptionLevel encryptionLevel;
    private final long timestamp;
    private final String deviceId;
    private final String receiverDeviceId;

    /**
     * Each construction draws a new random messageId and takes a millisecond timestamp, so two
     * messages built from identical arguments still carry different ids.
     */
    private Message(UUID sender, UUID receiver, Component content,
                    CommunicationSystem.SystemType systemType, EncryptionLevel encryptionLevel,
                    String deviceId, String receiverDeviceId) {
        this.messageId = UUID.randomUUID();
        this.sender = sender;
        this.receiver = receiver;
        this.content = content;
        this.systemType = systemType;
        this.encryptionLevel = encryptionLevel;
        this.timestamp = System.currentTimeMillis();
        this.deviceId = deviceId;
        this.receiverDeviceId = receiverDeviceId;
    }

    public static Message createDirectMessage(UUID sender, UUID receiver, Component content,
                                               CommunicationSystem.SystemType systemType,
                                               EncryptionLevel encryptionLevel,
                                               String deviceId,
                                               String receiverDeviceId) {
        // A direct message needs a receiver, because a null here would produce a message that
        // isBroadcast reports as a broadcast.
        if (receiver == null) {
            throw new IllegalArgumentException("Receiver cannot be null, use createBroadcastMessage for broadcast");
        }
        return new Message(sender, receiver, content, systemType, encryptionLevel, deviceId, receiverDeviceId);
    }

    public static Message createBroadcastMessage(UUID sender, Component content,
                                                  CommunicationSystem.SystemType systemType,
                                                  EncryptionLevel encryptionLevel,
                                                  String deviceId,
                                                  String receiverDeviceId) {
        // The receiver is fixed to null, which is what isBroadcast tests; receiverDeviceId is
        // still passed through unchanged.
        return new Message(sender, null, content, systemType, encryptionLevel, deviceId, receiverDeviceId);
    }

    /**
     * Entry point that does not throw on a null receiver: it sends null to the broadcast factory
     * and any other value to the direct factory.
     */
    public static Message create(UUID sender, UUID receiver, Component content,
                                 CommunicationSystem.SystemType systemType, EncryptionLevel encryptionLevel,
                                 String deviceId,
                                 String receiverDeviceId) {
        if (receiver == null) {
            return createBroadcastMessage(sender, content, systemType, encryptionLevel, deviceId, receiverDeviceId);
        }
        return createDirectMessage(sender, receiver, content, systemType, encryptionLevel, deviceId, receiverDeviceId);
    }

    public boolean isBroadcast() {
        return receiver == null;
    }

    public UUID getMessageId() {
        return messageId;
    }

    public UUID getSender() {
        return sender;
    }

    public UUID getReceiver() {
        return receiver;
    }

    public Component getContent() {
        return content;
    }

    public CommunicationSystem.SystemType getSystemType() {
        return systemType;
    }

    public EncryptionLevel getEncryptionLevel() {
        return encryptionLevel;
    }

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when the message was
     * built.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getReceiverDeviceId() {
        return receiverDeviceId;
    }
}
