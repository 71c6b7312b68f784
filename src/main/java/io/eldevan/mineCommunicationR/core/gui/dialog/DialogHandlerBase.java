/*
 * Base for dialog handlers that need to know which device block or entity a player is working
 * with. Subclasses record that target per player with the set methods and read it back through
 * getPlayerDevice or getPlayerEntity; each instance keeps its own maps.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class DialogHandlerBase {
    
    protected final MineCommunicationR plugin;
    protected final PDCManager pdcManager;
    protected final DeviceFinder deviceFinder;
    
    protected final Map<UUID, Location> playerDeviceContext = new ConcurrentHashMap<>();
    /**
     * Holds the entity's UUID, not the entity, and getPlayerEntity resolves it again on each
     * lookup.
     */
    protected final Map<UUID, UUID> playerEntityContext = new ConcurrentHashMap<>();
    
    public DialogHandlerBase(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
    }
    
    public void setPlayerDeviceContext(Player player, Location deviceLocation) {
        playerDeviceContext.put(player.getUniqueId(), deviceLocation);
    }
    
    public void clearPlayerDeviceContext(Player player) {
        playerDeviceContext.remove(player.getUniqueId());
    }
    
    public void setPlayerEntityContext(Player player, Entity entity) {
        if (entity != null) {
            playerEntityContext.put(player.getUniqueId(), entity.getUniqueId());
        } else {
            playerEntityContext.remove(player.getUniqueId());
        }
    }
    
    public void clearPlayerEntityContext(Player player) {
        playerEntityContext.remove(player.getUniqueId());
    }
    
    protected Block getPlayerDevice(Player player) {
        Location deviceLocation = playerDeviceContext.get(player.getUniqueId());
        if (deviceLocation == null) {
            // With no stored location, this falls back to the block the player looks at within 10
            // blocks, with only air treated as see-through, and accepts it only if it is a plugin
            // block.
            Block nearestBlock = player.getTargetBlock(null, 10);
            if (nearestBlock != null && pdcManager.isMineCommunicationBlock(nearestBlock)) {
                return nearestBlock;
            }
            return null;
        }
        // A stored location skips the plugin-block check.
        return deviceLocation.getBlock();
    }
    
    protected Entity getPlayerEntity(Player player) {
        UUID entityUuid = playerEntityContext.get(player.getUniqueId());
        if (entityUuid == null) {
            return null;
        }
        // Returns null if no entity with that UUID is currently found on the server.
        return plugin.getServer().getEntity(entityUuid);
    }
}
