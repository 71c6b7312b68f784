// Stand-in for the Paper server API: a player closes an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryCloseEvent(InventoryView view, Player player) {
        super(view, player);
    }

    /**
     * Returns Player; Bukkit's returns HumanEntity.
     */
    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
