package io.eldevan.mineCommunicationR.core.gui.dialog.context;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * DialogContext - Manages player context for Dialog operations
 * by explicitly storing and retrieving context data.
 */
public class DialogContext {

    /**
     * Used only for the server entity lookup in getEntity.
     */
    private final MineCommunicationR plugin;
    /**
     * Holds one PlayerContext per player UUID. An entry stays here until remove is called;
     * clearAll empties an entry but keeps it in the map.
     */
    private final Map<UUID, PlayerContext> contexts = new ConcurrentHashMap<>();

    public DialogContext(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * Get or create a context for a player
     */
    public PlayerContext getOrCreate(Player player) {
        // computeIfAbsent creates at most one context per UUID, even when called concurrently. The
        // atomicity covers only creation, not the fields of the returned context.
        return contexts.computeIfAbsent(player.getUniqueId(), PlayerContext::new);
    }

    /**
     * Get or create a context for a player by UUID
     */
    public PlayerContext getOrCreate(UUID playerId) {
        return contexts.computeIfAbsent(playerId, PlayerContext::new);
    }

    /**
     * Get an existing context (may be null)
     */
    public PlayerContext get(Player player) {
        // Never creates an entry, so the read and clear methods return null or do nothing instead
        // of adding empty contexts.
        return contexts.get(player.getUniqueId());
    }

    /**
     * Get an existing context by UUID (may be null)
     */
    public PlayerContext get(UUID playerId) {
        return contexts.get(playerId);
    }

    // ==================== Device Location ====================

    /**
     * Set the device/block location context
     */
    public void setDevice(Player player, Location deviceLocation) {
        // Creates the player's context on first use. A null location is stored as-is.
        getOrCreate(player).setDeviceLocation(deviceLocation);
    }

    /**
     * Set the device/block location context from a block
     */
    public void setDevice(Player player, Block block) {
        // A null block is ignored and leaves any earlier location in place.
        if (block != null) {
            setDevice(player, block.getLocation());
        }
    }

    /**
     * Get the device location context
     */
    public Location getDeviceLocation(Player player) {
        PlayerContext ctx = get(player);
        return ctx != null ? ctx.getDeviceLocation() : null;
    }

    /**
     * Get the device block from context
     */
    public Block getDeviceBlock(Player player) {
        Location loc = getDeviceLocation(player);
        // Resolves the block at the stored location at call time, which may differ from the block
        // that was originally stored.
        return loc != null ? loc.getBlock() : null;
    }

    /**
     * Clear device location context
     */
    public void clearDevice(Player player) {
        PlayerContext ctx = get(player);
        if (ctx != null) {
            ctx.clearDeviceLocation();
        }
    }

    // ==================== Entity Context ====================

    /**
     * Set the entity context
     */
    public void setEntity(Player player, Entity entity) {
        // A null entity is ignored here, while the UUID overload below stores a null UUID.
        if (entity != null) {
            getOrCreate(player).setEntityId(entity.getUniqueId());
        }
    }

    /**
     * Set the entity context by UUID
     */
    public void setEntity(Player player, UUID entityId) {
        getOrCreate(player).setEntityId(entityId);
    }

    /**
     * Get the entity UUID from context
     */
    public UUID getEntityId(Player player) {
        PlayerContext ctx = get(player);
        return ctx != null ? ctx.getEntityId() : null;
    }

    /**
     * Get the entity from context (server lookup)
     */
    public Entity getEntity(Player player) {
        UUID entityId = getEntityId(player);
        // Looks the entity up at call time; the result is null when the server no longer finds
        // that UUID.
        return entityId != null ? plugin.getServer().getEntity(entityId) : null;
    }

    /**
     * Clear entity context
     */
    public void clearEntity(Player player) {
        PlayerContext ctx = get(player);
        if (ctx != null) {
            ctx.clearEntityId();
        }
    }

    // ==================== Item Context ====================

    /**
     * Set item context
     */
    public void setItem(Player player, ItemStack item) {
        getOrCreate(player).setItemContext(item);
    }

    /**
     * Get item from context
     */
    public ItemStack getItem(Player player) {
        PlayerContext ctx = get(player);
        return ctx != null ? ctx.getItemContext() : null;
    }

    /**
     * Clear item context
     */
    public void clearItem(Player player) {
        PlayerContext ctx = get(player);
        if (ctx != null) {
            ctx.clearItemContext();
        }
    }

    // ==================== Custom Data ====================

    /**
     * Set custom context data
     */
    public void setData(Player player, String key, Object value) {
        getOrCreate(player).setData(key, value);
    }

    /**
     * Get custom context data
     */
    public <T> T getData(Player player, String key) {
        PlayerContext ctx = get(player);
        // T is not checked: if it is wrong, it fails as a ClassCastException where the caller uses
        // the value.
        return ctx != null ? ctx.getData(key) : null;
    }

    /**
     * Get custom context data with a default value
     */
    public <T> T getData(Player player, String key, T defaultValue) {
        PlayerContext ctx = get(player);
        // Returns defaultValue both when no context exists and when the stored value is missing or
        // null.
        return ctx != null ? ctx.getData(key, defaultValue) : defaultValue;
    }

    /**
     * Remove custom context data
     */
    public void removeData(Player player, String key) {
        PlayerContext ctx = get(player);
        if (ctx != null) {
            ctx.removeData(key);
        }
    }

    // ==================== Cleanup ====================

    /**
     * Clear all context for a player
     */
    public void clearAll(Player player) {
        // Resets every field but keeps the map entry; use remove to drop the entry entirely.
        PlayerContext ctx = get(player);
        if (ctx != null) {
            ctx.clearAll();
        }
    }

    /**
     * Remove context entry entirely
     */
    public void remove(Player player) {
        // Once removed, the next getOrCreate starts a fresh, empty context.
        contexts.remove(player.getUniqueId());
    }

    /**
     * Remove context entry by UUID
     */
    public void remove(UUID playerId) {
        contexts.remove(playerId);
    }
}
