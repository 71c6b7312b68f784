// Stand-in for the Paper server API: a player clicks a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Cancelling is a plain flag, not Bukkit's Event.Result, and no slot, current item or cursor
 * exists here.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory clickedInventory;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /** clickedInventory is null for a click outside the window. */
    public InventoryClickEvent(InventoryView view, Player player, Inventory clickedInventory, ClickType click, InventoryAction action) {
        super(view, player);
        this.clickedInventory = clickedInventory;
        this.click = click;
        this.action = action;
    }

    /**
     * Returns Player; Bukkit's returns HumanEntity.
     */
    public Player getWhoClicked() {
        return player;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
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
