// Stand-in for the Paper server API: a hopper-like block moves an item between inventories.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

/**
 * Unlike Paper's event, this stub carries no moved item stack and no record of which side started
 * the move.
 */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory source;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, Inventory destination) {
        this.source = source;
        this.destination = destination;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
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
