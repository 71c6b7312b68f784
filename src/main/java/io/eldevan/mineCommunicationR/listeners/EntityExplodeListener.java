package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.destroy.DeviceDestroyHandler;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Removes devices destroyed by an entity explosion (creeper, TNT), as a break does.
 */
public class EntityExplodeListener implements Listener {

    private final MineCommunicationR plugin;
    private final DeviceDestroyHandler deviceDestroyHandler;

    public EntityExplodeListener(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.deviceDestroyHandler = new DeviceDestroyHandler(plugin);
    }

    /**
     * Only blocks left in the block list are destroyed. Their data is still there while the event
     * runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            BlockExplodeListener.destroy(plugin, deviceDestroyHandler, block);
        }
    }
}
