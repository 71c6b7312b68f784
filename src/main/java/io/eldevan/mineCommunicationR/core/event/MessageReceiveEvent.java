/*
 * Carries a received Message and its receiver's UUID to Bukkit listeners. Both values are set once
 * in the constructor and only read afterwards.
 */
package io.eldevan.mineCommunicationR.core.event;

import io.eldevan.mineCommunicationR.core.communication.Message;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class MessageReceiveEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so one list is shared by every
     * instance and both accessors return it.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Message message;
    private final UUID receiver;

    public MessageReceiveEvent(Message message, UUID receiver) {
        this.message = message;
        this.receiver = receiver;
    }

    public Message getMessage() {
        return message;
    }

    public UUID getReceiver() {
        return receiver;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
