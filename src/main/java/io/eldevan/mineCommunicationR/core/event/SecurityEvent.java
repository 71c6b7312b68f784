/*
 * Tells Bukkit listeners about a security occurrence involving a Message, tagged with one of four
 * kinds and an interceptor id. All three values are fixed at construction. The class does not
 * implement Cancellable, so listeners can only observe it.
 */
package io.eldevan.mineCommunicationR.core.event;

import io.eldevan.mineCommunicationR.core.communication.Message;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class SecurityEvent extends Event {

    /**
     * This is one static list for every instance, because Bukkit looks it up through the static
     * getHandlerList; getHandlers must return this same list.
     */
    private static final HandlerList handlers = new HandlerList();
    private final EventType eventType;
    private final Message message;
    private final String interceptorId;

    public enum EventType {
        MESSAGE_INTERCEPTED,
        INTERCEPTION_DETECTED,
        ENCRYPTION_APPLIED,
        DECRYPTION_FAILED
    }

    public SecurityEvent(EventType eventType, Message message, String interceptorId) {
        this.eventType = eventType;
        this.message = message;
        this.interceptorId = interceptorId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Message getMessage() {
        return message;
    }

    public String getInterceptorId() {
        return interceptorId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
