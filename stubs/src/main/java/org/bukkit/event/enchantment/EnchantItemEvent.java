// Stand-in for the Paper server API: a player enchants an item at an enchanting table.
package org.bukkit.event.enchantment;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event, only the table; Bukkit's extends InventoryEvent, with enchanter, item and
 * enchantments.
 */
public class EnchantItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block table;
    private boolean cancelled;

    public EnchantItemEvent(Block table) {
        this.table = table;
    }

    public Block getEnchantBlock() {
        return table;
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
