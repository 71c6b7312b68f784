// Stand-in for the Paper server API: a block's redstone current changes.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

/**
 * No old current here; Bukkit's event also has getOldCurrent.
 */
public class BlockRedstoneEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
