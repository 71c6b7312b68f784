// Stand-in for the Paper server API: entities of a chunk are loaded.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> entities;

    /**
     * Unlike Paper's event, this stub has no chunk and no getChunk().
     */
    public EntitiesLoadEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
