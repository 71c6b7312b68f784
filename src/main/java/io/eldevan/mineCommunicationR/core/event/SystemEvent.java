/*
 * Announces device creation and removal, network connection changes and status changes to Bukkit
 * listeners. The only payload is a string device id, set once at construction.
 */
package io.eldevan.mineCommunicationR.core.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class SystemEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final EventType eventType;
    private final String deviceId;

    /**
     * This is separate from SecurityEvent.EventType even though the name is the same, so code that
     * imports both needs the qualified name.
     */
    public enum EventType {
        DEVICE_CREATED,
        DEVICE_DESTROYED,
        NETWORK_CONNECTED,
        NETWORK_DISCONNECTED,
        STATUS_CHANGED
    }

    public SystemEvent(EventType eventType, String deviceId) {
        this.eventType = eventType;
        this.deviceId = deviceId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit calls this static form when it registers listeners.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
