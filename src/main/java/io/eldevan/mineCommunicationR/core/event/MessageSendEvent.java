package io.eldevan.mineCommunicationR.core.event;

import io.eldevan.mineCommunicationR.core.communication.Message;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired by every system before it sends; a cancelled event stops the send. Some systems fire it
 * off the server thread, so unlike the other events here it is marked asynchronous when built
 * there.
 */
public class MessageSendEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final Message message;
    private boolean cancelled;

    public MessageSendEvent(Message message) {
        super(!Bukkit.isPrimaryThread());
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit finds this static method reflectively when registering listeners.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
