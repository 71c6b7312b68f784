// Stand-in for the Paper server API: a furnace smelts an item.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends BlockCookEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Paper's constructor also takes the result stack; this stub takes only the source.
     */
    public FurnaceSmeltEvent(Block block, ItemStack source) {
        super(block, source);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
