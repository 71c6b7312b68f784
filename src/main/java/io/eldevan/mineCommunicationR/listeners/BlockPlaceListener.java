/*
 * Turns a placed plugin item into a device. The item must carry the plugin tag and a device type.
 * Device creation is scheduled for the next tick and skipped if the placement was cancelled by
 * then.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.interaction.InteractionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockPlaceListener implements Listener {

    private final MineCommunicationR plugin;
    private final InteractionManager interactionManager;

    public BlockPlaceListener(MineCommunicationR plugin, InteractionManager interactionManager) {
        this.plugin = plugin;
        this.interactionManager = interactionManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        var itemInHand = event.getItemInHand();
        var pdcManager = plugin.getPdcManager();

        // Ordinary blocks are ignored, so vanilla placement costs only this tag check.
        if (!pdcManager.isMineCommunicationItem(itemInHand)) {
            return;
        }

        var deviceType = pdcManager.getItemBlockType(itemInHand);
        // A tagged item with no stored device type creates nothing.
        if (deviceType == null) {
            return;
        }

        // Location and player are captured now because the scheduled task runs after this handler
        // and the event have finished.
        var location = event.getBlock().getLocation();
        var player = event.getPlayer();

        // 延迟一tick确保方块已放置
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Placements cancelled by any handler, before or after this one, create no device.
            if (event.isCancelled()) {
                return;
            }
            // The device type passed on is the one read from the item, not from the block.
            interactionManager.getBlockPlaceHandler().createDevice(player, location, deviceType);
        });
    }
}
