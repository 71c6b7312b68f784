/*
 * Holds one player's dialog state: a device location, an entity id, an item, and a string-keyed
 * map of other values. Each typed slot has get, set, clear and has methods that act on that field
 * alone. clearAll empties every slot but keeps the player id, so the same object can be reused.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * PlayerContext - Stores context data for a player's Dialog interactions.
 */
public class PlayerContext {

    /**
     * Fixed at construction; clearAll leaves it untouched.
     */
    private final UUID playerId;

    // Device/Block location context
    private Location deviceLocation;

    // Entity ID context
    private UUID entityId;

    // Item context
    private ItemStack itemContext;

    // Arbitrary context data
    private final Map<String, Object> customData = new HashMap<>();

    public PlayerContext(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    // ==================== Device Location ====================

    public Location getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(Location deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public void clearDeviceLocation() {
        this.deviceLocation = null;
    }

    /**
     * The has methods only null-check the field, so setting a slot to null reads back as absent.
     */
    public boolean hasDeviceLocation() {
        return deviceLocation != null;
    }

    // ==================== Entity Context ====================

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }

    public void clearEntityId() {
        this.entityId = null;
    }

    public boolean hasEntityId() {
        return entityId != null;
    }

    // ==================== Item Context ====================

    public ItemStack getItemContext() {
        return itemContext;
    }

    public void setItemContext(ItemStack itemContext) {
        this.itemContext = itemContext;
    }

    public void clearItemContext() {
        this.itemContext = null;
    }

    public boolean hasItemContext() {
        return itemContext != null;
    }

    // ==================== Custom Data ====================

    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
        // uses the value. A missing key returns null.
        return (T) customData.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(String key, T defaultValue) {
        // A key stored with a null value also yields defaultValue: after setData("k", null),
        // getData("k", 3) returns 3.
        Object value = customData.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (T) value;
    }

    public void setData(String key, Object value) {
        // Replaces any earlier value stored under the same key.
        customData.put(key, value);
    }

    public void removeData(String key) {
        customData.remove(key);
    }

    /**
     * Uses containsKey, so after setData("k", null) this still reports true even though getData
     * returns null.
     */
    public boolean hasData(String key) {
        return customData.containsKey(key);
    }

    // ==================== Clear All ====================

    public void clearAll() {
        deviceLocation = null;
        entityId = null;
        itemContext = null;
        customData.clear();
    }
}
