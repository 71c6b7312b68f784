// Stand-in for the Paper server API: a furnace starts smelting an item.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/**
 * Extends BlockEvent; Bukkit's extends InventoryBlockStartEvent, giving source item and recipe.
 */
public class FurnaceStartSmeltEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private int totalCookTime;

    public FurnaceStartSmeltEvent(Block block, int totalCookTime) {
        super(block);
        this.totalCookTime = totalCookTime;
    }

    public int getTotalCookTime() {
        return totalCookTime;
    }

    public void setTotalCookTime(int totalCookTime) {
        this.totalCookTime = totalCookTime;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
