// Stand-in for the Paper server API: a bell makes raiders glow.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Holds a List<Entity>; Bukkit's event takes and returns a List<LivingEntity>.
 */
public class BellResonateEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> resonatedEntities;
    private boolean cancelled;

    public BellResonateEvent(Block block, List<Entity> resonatedEntities) {
        super(block);
        this.resonatedEntities = resonatedEntities;
    }

    public List<Entity> getResonatedEntities() {
        return resonatedEntities;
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
