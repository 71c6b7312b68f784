// Stand-in for the Paper server API: a block (campfire, furnace...) cooks an item.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * No result item here; Bukkit's event also has getResult and setResult.
 */
public class BlockCookEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack source;
    private boolean cancelled;

    public BlockCookEvent(Block block, ItemStack source) {
        super(block);
        this.source = source;
    }

    public ItemStack getSource() {
        return source;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
