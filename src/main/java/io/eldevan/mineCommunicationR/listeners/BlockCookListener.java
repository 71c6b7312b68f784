/*
 * Keeps coal inside a plugin-tagged beacon campfire from being cooked, so it stays in the slot as
 * fuel. The checks run in order of cost: block material, plugin tag, stored device type, then the
 * cooked item. Every other campfire, and any non-coal item in a beacon, cooks as usual.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockCookEvent;

public class BlockCookListener implements Listener {

    private final MineCommunicationR plugin;

    public BlockCookListener(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockCook(BlockCookEvent event) {
        var block = event.getBlock();

        // Cheap material test first, so ordinary blocks never reach the persistent-data lookups.
        if (block.getType() != Material.CAMPFIRE && block.getType() != Material.SOUL_CAMPFIRE) {
            return;
        }

        if(!plugin.getPdcManager().isMineCommunicationBlock(block)) {
            return;
        }

        var deviceType = plugin.getPdcManager().getBlockType(block);

        // Calling equals on the literal also handles a null device type, which simply fails the
        // test.
        if(!"beacon".equals(deviceType)){
            return;
        }

        // 烽火台中的煤炭不被烹饪
        if(event.getSource() != null && event.getSource().getType() == Material.COAL) {
            // Cancelling the cook leaves the coal in place; no result item is produced.
            event.setCancelled(true);
        }
    }
}
