// Stand-in for the Paper server API: a player takes the book from a lectern.
package org.bukkit.event.player;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockState lectern;
    private boolean cancelled;

    /**
     * Unlike Paper's event, this stub has no getBook() returning the lectern's book.
     */
    public PlayerTakeLecternBookEvent(Player player, BlockState lectern) {
        super(player);
        this.lectern = lectern;
    }

    public BlockState getLectern() {
        return lectern;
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
